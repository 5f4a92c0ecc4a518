package com.amazonaws.mobileconnectors.dynamodbv2.document.internal;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;

/**
 * Plain holder. Until set, a() returns null and b() returns false.
 */
public class KeyDescription {

    private Primitive.DynamoDBPrimitiveType a;

    private boolean b;

    public Primitive.DynamoDBPrimitiveType a() {
        return a;
    }

    public boolean b() {
        return b;
    }

    public void a(final Primitive.DynamoDBPrimitiveType type) {
        this.a = type;
    }

    public void a(final boolean flag) {
        this.b = flag;
    }
}
