// Replacement for aws-android-sdk-ddb-document (not served): the value of an item's attribute.
package com.amazonaws.mobileconnectors.dynamodbv2.document.datatype;

public abstract class DynamoDBEntry {
    public abstract long asLong();
}
