// Replacement for aws-android-sdk-ddb-document (not served): a string or number attribute value.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

public class Primitive extends DynamoDBEntry {
    public enum DynamoDBPrimitiveType {
        STRING, NUMERIC;

        public static DynamoDBPrimitiveType fromCode(String code) {
            return "N".equals(code) ? NUMERIC : STRING;
        }
    }

    private final String value;
    private final DynamoDBPrimitiveType type;

    public Primitive(String value) {
        this(value, DynamoDBPrimitiveType.STRING);
    }

    public Primitive(String value, DynamoDBPrimitiveType type) {
        this.value = value;
        this.type = type;
    }


    public AttributeValue toAttributeValue(DynamoDBPrimitiveType as) {
        return as == DynamoDBPrimitiveType.NUMERIC ? new AttributeValue().withN(value) : new AttributeValue().withS(value);
    }

    @Override
    public long asLong() {
        return Long.parseLong(value);
    }
}
