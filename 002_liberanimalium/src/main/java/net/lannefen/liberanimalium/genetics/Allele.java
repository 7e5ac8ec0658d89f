package net.lannefen.liberanimalium.genetics;

import java.util.Objects;

/**
 * Représente un allèle génétique
 * 
 * Un allèle est identifié par un nom/ID unique et possède une dominance numérique
 * La dominance détermine la hiérarchie entre allèles pour le rendu et l'expression phénotypique
 * Plus la valeur est élevée, plus l'allèle est dominant et sera exprimé en priorité
 */
public final class Allele {
    private final String id;
    private final int dominance;
    
    private Allele(String id, int dominance) {
        this.id = Objects.requireNonNull(id, "Allele ID cannot be null");
        this.dominance = dominance;
    }
    
    /**
     * Crée un allèle avec un ID et une dominance spécifiques
     */
    public static Allele of(String id, int dominance) {
        return new Allele(id, dominance);
    }
    
    /**
     * Crée un allèle avec un ID et une dominance par défaut
     * Extrait la dominance du suffixe numérique de l'ID si présent
     * Exemple: "b3" a une dominance de 3, "color2" a une dominance de 2
     */
    public static Allele of(String id) {
        // Extraire la dominance du suffixe numérique de l'ID
        // Exemple: "b3" -> dominance 3, "color2" -> dominance 2
        int dominance = 1; // Valeur par défaut
        if (id.length() > 0) {
            // Trouver la fin de la partie alphabétique
            int numStart = id.length();
            // Walk back over trailing digits only. "b3" gives numStart 1 and dominance 3, "12" is
            // all digits and gives 12, and "b" or an empty id keeps the default 1.
            while (numStart > 0 && Character.isDigit(id.charAt(numStart - 1))) {
                numStart--;
            }
            // Si on a trouvé des chiffres à la fin, les parser
            if (numStart < id.length()) {
                try {
                    dominance = Integer.parseInt(id.substring(numStart));
                    // Zero ("b0") falls back to 1. A digit run too large for an int
                    // ("b99999999999") fails to parse and also gives 1. This path never yields
                    // less than 1, while of(id, dominance) accepts any value.
                    if (dominance <= 0) {
                        dominance = 1; // Dominance par défaut si invalide
                    }
                } catch (NumberFormatException e) {
                    dominance = 1; // Dominance par défaut si parsing échoue
                }
            }
        }
        return new Allele(id, dominance);
    }
    
    /**
     * Identifiant unique de l'allèle
     */
    public String getId() {
        return id;
    }
    
    /**
     * Dominance de l'allèle (plus élevé = plus dominant)
     */
    public int getDominance() {
        return dominance;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Allele)) return false;
        Allele allele = (Allele) o;
        // Equality and hash use the id alone, so "b3" with dominance 3 equals "b3" with dominance
        // 7, and a HashSet keeps whichever was added first.
        return id.equals(allele.id);
    }
    
    @Override
    public int hashCode() {
        return id.hashCode(); // Hash uniquement basé sur l'ID, pas sur la dominance
    }
    
    @Override
    public String toString() {
        return id;
    }
}
