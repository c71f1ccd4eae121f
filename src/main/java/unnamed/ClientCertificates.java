/*
 * Fetches a KeyChain private key and its certificate chain once, then wraps them in a single
 * X509KeyManager for TLS client authentication. Null comes back when no alias is set or KeyChain
 * returns nothing for it.
 */
package unnamed;

import android.content.Context;
import android.security.KeyChain;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Key managers that present the client certificate chosen in KeyChain under the given alias.
 */
public class ClientCertificates {

    /**
     * Returns null when no alias is chosen. KeyChain blocks, so this must not run on the main
     * thread.
     */
    public static KeyManager[] getKeyManagers(Context context, final String alias) throws Exception {
        if (alias == null || alias.isEmpty()) {
            return null;
        }
        // These calls can throw KeyChainException or InterruptedException, which the throws clause
        // passes on to the caller.
        final PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
        final X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
        if (privateKey == null || chain == null) {
            return null;
        }
        return new KeyManager[]{new X509KeyManager() {
            @Override
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                // Key types and accepted issuers are ignored, so the same alias is offered to
                // every server that asks.
                return alias;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                // Only the client side of a handshake is served, so the server methods return
                // nothing.
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String name) {
                // Any other name gets null, so the key manager exposes nothing beyond the one
                // alias.
                return alias.equals(name) ? chain : null;
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public PrivateKey getPrivateKey(String name) {
                return alias.equals(name) ? privateKey : null;
            }
        }};
    }
}
