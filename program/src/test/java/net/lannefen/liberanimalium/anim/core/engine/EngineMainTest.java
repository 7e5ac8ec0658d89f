/*
 * These tests run the two command-line programs in-process by swapping System.in and System.out,
 * feeding newline-separated JSON requests and parsing each output line as one JSON object. They
 * check that a malformed line gets an ok:false answer and later lines are still served, and that
 * "quit" stops reading. An unknown or non-string op must get an error naming no such request. The
 * tool's validate request must report a bone missing from the geometry file.
 */
package net.lannefen.liberanimalium.anim.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.lannefen.liberanimalium.anim.tool.ToolMain;
import org.junit.jupiter.api.Test;

/** The two command-line programs: one JSON request a line in, one JSON answer a line out. */
class EngineMainTest {

    /**
     * Resolves the test resource to a filesystem path string; the rig request names the geometry
     * by path, while the validate test embeds its text.
     */
    static String geo() throws Exception {
        return Path.of(EngineMainTest.class.getResource("/anim/tiny.geo.json").toURI()).toString();
    }

    /**
     * Lets EngineMain::main and ToolMain::main be passed and looped over as one type.
     */
    interface Program {
        void main(String[] args) throws Exception;
    }

    /**
     * The original streams are restored in finally, even if main throws, so later tests print
     * normally. Every output line must parse as a JSON object or parsing throws.
     */
    static List<JsonObject> run(Program program, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Autoflush on, so the buffer holds each answer line as it is printed.
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            program.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines()
                .map(line -> JsonParser.parseString(line).getAsJsonObject()).toList();
    }

    @Test
    void engineReadsAPlainRigAndKeepsServingAfterABadLine() throws Exception {
        // JsonPrimitive quotes the path and escapes any backslashes, keeping the request valid
        // JSON.
        String rig = "{\"op\":\"rig\",\"geo\":" + new com.google.gson.JsonPrimitive(geo()) + "}";
        // Four lines go in: invalid JSON, rig, quit, rig. Only the first two get answers.
        List<JsonObject> answers = run(EngineMain::main, "this is not json\n" + rig + "\n{\"op\":\"quit\"}\n" + rig + "\n");
        assertEquals(2, answers.size(), "quit stops before the last line");
        assertFalse(answers.get(0).get("ok").getAsBoolean());
        JsonObject answer = answers.get(1);
        assertTrue(answer.get("ok").getAsBoolean(), answer.toString());
        assertTrue(answer.toString().contains("head") && answer.toString().contains("tail"), answer.toString());
    }

    @Test
    void engineAnswersAnUnknownOpWithAnError() throws Exception {
        List<JsonObject> answers = run(EngineMain::main, "{\"op\":\"fly\"}\n");
        assertFalse(answers.get(0).get("ok").getAsBoolean());
        assertTrue(answers.get(0).get("error").getAsString().contains("no such request"));
    }

    @Test
    void bothProgramsAnswerAnOpThatIsNoStringAndGoOn() throws Exception {
        for (Program program : new Program[] {EngineMain::main, ToolMain::main}) {
            // The first op is an object, not a string; the second line checks the program still
            // answers after it.
            List<JsonObject> answers = run(program, "{\"op\":{}}\n{\"op\":\"fly\"}\n");
            assertEquals(2, answers.size(), answers.toString());
            assertFalse(answers.get(0).get("ok").getAsBoolean());
            assertTrue(answers.get(1).get("error").getAsString().contains("no such request"), answers.toString());
        }
    }

    @Test
    void toolValidatesABindingAgainstTheRigsBones() throws Exception {
        // Newlines become spaces so the embedded geometry keeps each request on one line.
        String geoText = new String(EngineMainTest.class.getResourceAsStream("/anim/tiny.geo.json").readAllBytes(),
                StandardCharsets.UTF_8).replace("\n", " ");
        String good = "{\"op\":\"validate\",\"file\":{\"events\":{\"sneeze\":{\"bone\":\"head\"}}},\"geo\":" + geoText + "}";
        // Differs from the good request only in the bone name.
        String bad = good.replace("\"bone\":\"head\"", "\"bone\":\"snout\"");
        List<JsonObject> answers = run(ToolMain::main, good + "\n" + bad + "\n");
        // "[]" means the problem list is empty.
        assertEquals("[]", answers.get(0).get("problems").toString(), answers.get(0).toString());
        assertTrue(answers.get(1).get("problems").toString().contains("no bone named snout"), answers.get(1).toString());
    }
}
