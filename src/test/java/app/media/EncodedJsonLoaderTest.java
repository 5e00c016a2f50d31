/*
 * Builds a play answer with the layering that EncodedJsonLoader undoes. decodeResponse must return
 * the parsed map for retCode 200 and null for any other code.
 */
package app.media;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Base64;

import tv.fun.foods.AppTestBase;

public class EncodedJsonLoaderTest extends AppTestBase {

    /** The play answer's encoding: Base64, XOR with the repeating key, Base64. */
    static ByteArrayBuilder encode(String json) throws Exception {
        char[] c = Base64.getEncoder().encodeToString(json.getBytes(UTF_8)).toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Each Base64 character is XORed with the key character at i % 16, so a 20-character
            // text uses key characters 0 to 15 and then 0 to 3.
            c[i] ^= "RESPONSE_XOR_KEY".charAt(i % 16);
        }
        ByteArrayBuilder out = new ByteArrayBuilder();
        out.write(Base64.getEncoder().encode(new String(c).getBytes(UTF_8)));
        return out;
    }

    @Test
    public void decodesTheAnswerAndDropsOneThatIsNot200() throws Exception {
        DataMap answer = EncodedJsonLoader.decodeResponse(
                encode("{\"retCode\":200,\"data\":{\"media_id\":\"v1\",\"torrents\":[{\"fsp\":\"fsp://a/b|mn=v1.mp4\"}]}}"));
        DataMap data = answer.getMap("data");
        assertEquals("v1", data.entries.get("media_id"));
        assertEquals("fsp://a/b|mn=v1.mp4", data.getList("torrents").getMapAt(0).entries.get("fsp"));
        // A well-formed answer with retCode 404 decodes to null, not to its data.
        assertNull(EncodedJsonLoader.decodeResponse(encode("{\"retCode\":404,\"data\":{\"media_id\":\"v1\"}}")));
    }
}
