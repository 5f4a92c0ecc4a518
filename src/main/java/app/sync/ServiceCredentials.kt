/*
 * Holds the service key and account name, which can only be set inside this object.
 */
package app.sync

object ServiceCredentials {
    var serviceKey = "YOUR_SERVICE_KEY"
        private set
    var serviceAccount = "test.account@mail.example"
        private set
}
