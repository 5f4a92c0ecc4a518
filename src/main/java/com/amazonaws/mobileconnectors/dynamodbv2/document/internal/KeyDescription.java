/*
 * Holds a key attribute's primitive type and a flag marking whether it is the hash key, set and
 * read through plain accessors with no checks.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.document.internal;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;

/**
 * Plain holder. Until set, getType() returns null and isHashKey() returns false.
 */
public class KeyDescription {

    private Primitive.DynamoDBPrimitiveType type;

    private boolean hashKey;

    public Primitive.DynamoDBPrimitiveType getType() {
        return type;
    }

    public boolean isHashKey() {
        return hashKey;
    }

    public void setType(final Primitive.DynamoDBPrimitiveType type) {
        this.type = type;
    }

    public void setHashKey(final boolean hashKey) {
        this.hashKey = hashKey;
    }
}
