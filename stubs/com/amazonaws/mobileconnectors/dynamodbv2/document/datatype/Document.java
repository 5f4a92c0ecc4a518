// Replacement for aws-android-sdk-ddb-document (not served): an item, its attributes by name.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class Document {
    private final Map<String, DynamoDBEntry> attributes = new HashMap<>();

    public static Document fromAttributeMap(Map<String, AttributeValue> item) {
        Document doc = new Document();
        for (Map.Entry<String, AttributeValue> e : item.entrySet()) {
            AttributeValue v = e.getValue();
            if (v.getN() != null) doc.attributes.put(e.getKey(), new Primitive(v.getN(), Primitive.DynamoDBPrimitiveType.NUMERIC));
            else if (v.getS() != null) doc.attributes.put(e.getKey(), new Primitive(v.getS()));
        }
        return doc;
    }

    public DynamoDBEntry get(String key) {
        return attributes.get(key);
    }
}
