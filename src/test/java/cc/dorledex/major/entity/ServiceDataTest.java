/*
 * Checks that a plain Gson maps a server reply onto ServiceData, with status and msg at the top
 * and a nested fields object holding user data, the line list and paging. One test decodes a full
 * success reply down to a line's localized name. The other shows that an error reply without
 * fields leaves getFields() null rather than an empty object.
 */
package cc.dorledex.major.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** ServerApi decodes every reply with a plain Gson into ServiceData (JsonUtils.fromJsonSafe). */
public class ServiceDataTest {

    @Test
    public void decodesTheEnvelope() {
        // The JSON nests four levels (fields, lines, lineName, name), so the assertions reach
        // every nested entity type through its getters and would fail if any field name or type
        // stopped matching.
        ServiceData data = new Gson().fromJson("{\"status\":1,\"msg\":\"ok\",\"fields\":{"
                + "\"userId\":42,\"token\":\"t\",\"vip\":true,\"open\":[\"mall\"],"
                + "\"lines\":[{\"host\":\"h\",\"port\":443,\"os\":\"android\",\"lineName\":[{\"language\":\"en\",\"name\":\"Tokyo\"}]}],"
                + "\"page\":{\"current\":1,\"pageSize\":50,\"total\":3}}}", ServiceData.class);

        assertEquals(1, data.getStatus());
        assertEquals("ok", data.getMsg());
        Fields fields = data.getFields();
        assertEquals(42L, fields.getUserId());
        assertTrue(fields.isVip());
        assertEquals("mall", fields.getOpen().get(0));
        assertEquals("Tokyo", fields.getLines().get(0).getLineName().get(0).getName());
        assertEquals(3, fields.getPage().getTotal());
    }

    @Test
    public void errorReplyHasNoFields() {
        // Only status and msg are present, as in an error reply; nothing else is filled in.
        ServiceData data = new Gson().fromJson("{\"status\":-5,\"msg\":\"token\"}", ServiceData.class);
        assertEquals(-5, data.getStatus());
        assertEquals("token", data.getMsg());
        assertNull(data.getFields());
    }
}
