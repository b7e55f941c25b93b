/*
 * Gson deserializer that builds a PropertyValue. A JSON array becomes a list of SelectProperty
 * items, each taking the "name" and "value" of one element. Any other element is read as a single
 * string into valueA. deserialize only delegates to parsePropertyValue, which checks neither nulls
 * nor missing keys.
 */
package cc.dorledex.major.ui.deserializer;

import cc.dorledex.major.entity.PropertyValue;
import cc.dorledex.major.entity.SelectProperty;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PropertyValueDeserializer implements JsonDeserializer {


    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {


        return parsePropertyValue(json,typeOfT,context);

    }


    public PropertyValue parsePropertyValue(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException{

        PropertyValue propertyValue = new PropertyValue();



        // An empty array gives an empty list, and valueA is not set.
        if (json.isJsonArray()){

            JsonArray jsonArray = json.getAsJsonArray();

            List<SelectProperty> selectProperties = new ArrayList<>();

            for (int i = 0;i<jsonArray.size();i++){

                SelectProperty selectProperty = new SelectProperty();

                JsonElement element = jsonArray.get(i);

                // Every element must be an object holding both keys. A missing key makes get
                // return null, and the chained getAsString then throws NullPointerException.
                JsonObject jsonObject = element.getAsJsonObject();

                selectProperty.setName(jsonObject.get("name").getAsString());
                selectProperty.setValue(jsonObject.get("value").getAsString());

                selectProperties.add(selectProperty);

            }

            propertyValue.setVauleList(selectProperties);

        } else {

            // A primitive such as 5 gives "5". An object here makes getAsString throw.
            propertyValue.setValueA(json.getAsString());

        }


        return propertyValue;


    }


}
