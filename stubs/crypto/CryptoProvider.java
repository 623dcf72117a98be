package crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Stand-in for the Android platform's "Crypto" security provider, which the JVM under Robolectric
 * lacks. Its SecureRandom SHA1PRNG hands on to the JDK's own SHA1PRNG, which gives the same bytes
 * for the same seed when the seed is set before first use. Tests register it with
 * Security.addProvider, as the platform would have it installed.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "Stand-in for the platform's Crypto provider: SHA1PRNG");
        put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
    }

    public static class SHA1PRNG extends SecureRandomSpi {
        private final SecureRandom random;

        public SHA1PRNG() throws GeneralSecurityException {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
