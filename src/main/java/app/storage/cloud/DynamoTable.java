/*
 * Wraps one DynamoDB table by name, using a client built from the shared Cognito credentials and
 * region and pointed at the local endpoint when one is set. The table is loaded on the first
 * getItem and reused after that.
 */
package app.storage.cloud;

import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Document;
import com.amazonaws.mobileconnectors.dynamodbv2.document.datatype.Primitive;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

public class DynamoTable {
    String tableName;

    private Table  table;
    private AmazonDynamoDBClient dynamoClient;

    public DynamoTable(String tableName) {
        this.tableName = tableName;
        dynamoClient = new AmazonDynamoDBClient(AwsClients.getCredentialsProvider());
        dynamoClient.setRegion(Region.getRegion(AwsClients.defaultRegion));
        if (Endpoints.getLocal() != null) dynamoClient.setEndpoint(Endpoints.getLocal());
    }

    private void ensureTable() {
        if (table != null) return;

        table = Table.loadTable(dynamoClient, tableName);
    }

    public Document getItem(String category, String info_key) {
        ensureTable();
        // category and info_key are passed as the two key values, in that order.
        return table.getItem(new Primitive(category), new Primitive(info_key));
    }
}
