/*
 * Feeds reply JSON through Gson with PayDataDeserializer or PropertyValueDeserializer registered,
 * checking that each accepts both forms a field can take. A payData given as a string ends up in
 * strA, while an object fills the URLs and leaves strA null. A propertyValue given as a string
 * ends up in valueA, while an array leaves valueA null.
 */
package cc.dorledex.major.ui.deserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import cc.dorledex.major.entity.PayData;
import cc.dorledex.major.entity.PropertyValue;
import cc.dorledex.major.entity.ServiceData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The adapters as JsonUtils registers them for the pay (requestServiceWithPayDataAdapter) and goods (requestServiceWithPropertyAdapter) replies. Logger needs Android. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeserializerTest {

    /**
     * Each Gson knows only one adapter, so each test exercises one deserializer and Gson's
     * defaults for the rest.
     */
    private final Gson payGson = new GsonBuilder().registerTypeAdapter(PayData.class, new PayDataDeserializer()).create();
    private final Gson goodsGson = new GsonBuilder().registerTypeAdapter(PropertyValue.class, new PropertyValueDeserializer()).create();

    @Test
    public void payDataAsStringOrObject() {
        PayData s = payGson.fromJson("{\"status\":1,\"fields\":{\"payData\":\"USD\"}}", ServiceData.class).getFields().getPayData();
        assertEquals("USD", s.getStrA());

        PayData o = payGson.fromJson("{\"status\":1,\"fields\":{\"payData\":{\"approvalUrl\":\"https://pay/a\",\"returnUrl\":\"https://pay/r\"}}}",
                ServiceData.class).getFields().getPayData();
        assertEquals("https://pay/a", o.getApprovalUrl());
        assertEquals("https://pay/r", o.getReturnUrl());
        // cancelUrl is absent from the object, yet it reads as an empty string rather than null.
        assertEquals("", o.getCancelUrl());
        assertNull(o.getStrA());
    }

    @Test
    public void payDataFieldSetToNullIsEmpty() {
        // Same as when absent: an explicit null cancelUrl also reads as empty.
        PayData n = payGson.fromJson("{\"status\":1,\"fields\":{\"payData\":{\"approvalUrl\":\"https://pay/a\",\"cancelUrl\":null}}}",
                ServiceData.class).getFields().getPayData();
        assertEquals("https://pay/a", n.getApprovalUrl());
        assertEquals("", n.getCancelUrl());
    }

    @Test
    public void propertyValueAsStringOrArray() {
        ServiceData data = goodsGson.fromJson("{\"status\":1,\"fields\":{\"goods\":[{\"properties\":["
                + "{\"id\":1,\"propertyValue\":\"30 days\"},"
                + "{\"id\":2,\"propertyValue\":[{\"name\":\"a\",\"value\":\"1\"},{\"name\":\"b\",\"value\":\"2\"}]}]}]}}", ServiceData.class);

        assertEquals("30 days", data.getFields().getGoods().get(0).getProperties().get(0).getPropertyValue().getValueA());
        // The array form is parsed without error but leaves valueA null; what it fills instead is
        // not checked here.
        assertNull(data.getFields().getGoods().get(0).getProperties().get(1).getPropertyValue().getValueA());
    }
}
