/*
 * Lazily builds one Cognito credentials provider and one S3 client, caches both in static fields
 * and reuses them on later calls. When Endpoints.getLocal() is non-null, both use that endpoint
 * instead of the regional service: Cognito is reached with anonymous credentials, and S3 switches
 * to path-style access. init stores the context and builds the provider at once. A provider built
 * before init captures a null context and stays cached.
 */
package app.storage.cloud;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class AwsClients {
    /**
     * Every client here and in DynamoTable uses this one region; defaultRegion exposes it within
     * the package.
     */
    private static final Regions region = Regions.EU_WEST_2;
    final static Regions defaultRegion = region;

    private static Context appContext = null;
    private static AWSCredentialsProvider credentialsProvider = null;

    private static AmazonS3Client s3Client = null;

    public static void init(Context ctx) {
        AwsClients.appContext = ctx;
        AwsClients.getCredentialsProvider();
    }

    public static AWSCredentialsProvider getCredentialsProvider() {
        if (credentialsProvider != null) {
            return credentialsProvider;
        }
        if (Endpoints.getLocal() != null) {
            AmazonCognitoIdentityClient cognito = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            cognito.setEndpoint(Endpoints.getLocal());
            credentialsProvider = new CognitoCachingCredentialsProvider(appContext, null,
                    "eu-west-2:IDENTITY_POOL_ID", null, null, cognito, null);
            return credentialsProvider;
        }
        credentialsProvider = new CognitoCachingCredentialsProvider(
                appContext,
                "eu-west-2:IDENTITY_POOL_ID", // Identity pool ID
                region
        );
        return credentialsProvider;
    }

    static AmazonS3Client createS3Client(Context ctx, boolean resetCache) {
        // Once a client is built, it is returned on every later call whatever the arguments.
        if (s3Client != null) {
            return s3Client;
        }

        ClientConfiguration conf = new ClientConfiguration();
        // 70 * 1000 = 70000 ms, so both connect and socket timeouts are 70 seconds, with up to 5
        // retries on error.
        conf.setConnectionTimeout(70 * 1000);
        conf.setSocketTimeout(70 * 1000);
        conf.setMaxErrorRetry(5);
        s3Client = new AmazonS3Client(getCredentialsProvider(), conf);
        s3Client.setRegion(Region.getRegion(region));
        if (Endpoints.getLocal() != null) {
            s3Client.setEndpoint(Endpoints.getLocal());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }
}
