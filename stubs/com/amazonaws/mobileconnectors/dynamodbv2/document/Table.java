// Replacement for the Table of aws-android-sdk-ddb-document (not served): a DynamoDB table whose
// key schema is read with DescribeTable and whose items are read with GetItem, handed on to the
// served AmazonDynamoDB client.
package com.amazonaws.mobileconnectors.dynamodbv2.document;

import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.mobileconnectors.dynamodbv2.document.internal.KeyDescription;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import java.util.HashMap;
import java.util.Map;

public class Table {
    private final AmazonDynamoDB client;
    private final String tableName;
    private String hashKeyName;
    private String rangeKeyName;
    private final Map<String, KeyDescription> keys = new HashMap<>();

    private Table(AmazonDynamoDB client, String tableName) {
        this.client = client;
        this.tableName = tableName;
    }

    public static Table loadTable(AmazonDynamoDB client, String tableName) {
        Table table = new Table(client, tableName);
        TableDescription description = client.describeTable(new DescribeTableRequest().withTableName(tableName)).getTable();
        Map<String, String> types = new HashMap<>();
        for (AttributeDefinition def : description.getAttributeDefinitions())
            types.put(def.getAttributeName(), def.getAttributeType());
        for (KeySchemaElement element : description.getKeySchema()) {
            KeyDescription key = new KeyDescription();
            boolean hash = "HASH".equals(element.getKeyType());
            key.setHashKey(hash);
            key.setType(Primitive.DynamoDBPrimitiveType.fromCode(types.get(element.getAttributeName())));
            table.keys.put(element.getAttributeName(), key);
            if (hash) table.hashKeyName = element.getAttributeName();
            else table.rangeKeyName = element.getAttributeName();
        }
        return table;
    }

    /**
     * Returns the item with these keys, or null when there is none.
     */
    public Document getItem(Primitive hashKey, Primitive rangeKey) {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put(hashKeyName, hashKey.toAttributeValue(keys.get(hashKeyName).getType()));
        if (rangeKeyName != null) key.put(rangeKeyName, rangeKey.toAttributeValue(keys.get(rangeKeyName).getType()));
        GetItemResult result = client.getItem(new GetItemRequest().withTableName(tableName).withKey(key));
        if (result.getItem() == null || result.getItem().isEmpty()) return null;
        return Document.fromAttributeMap(result.getItem());
    }
}
