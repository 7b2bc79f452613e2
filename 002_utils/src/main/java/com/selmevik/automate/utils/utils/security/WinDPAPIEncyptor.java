package com.selmevik.automate.utils.utils.security;

import com.github.windpapi4j.WinDPAPI;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.util.Base64;

/**
 * Encode String values that need to be stored in filesystem prior to storage using the Windows
 * Data Protection API, bound either to the current user or to the local machine.
 */
public class WinDPAPIEncyptor extends Encryptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WinDPAPIEncyptor.class);

    // Cryptography classes

    WinDPAPI winDPAPI;
    private boolean localMachine;
    // Instantiate the cryptography Method that we will be using to encrypt and decrypt

    public WinDPAPIEncyptor() {
        this(false);
    }

    /**
     * CRYPTPROTECT_LOCAL_MACHINE lets any user on the machine decrypt; without it, data is bound
     * to the current user. UI_FORBIDDEN stops DPAPI from prompting.
     */
    public WinDPAPIEncyptor(boolean localMachine) {
        this.localMachine = localMachine;

        try {
            LOGGER.info("Initializing WinDPAPI");

            if (localMachine) {
                winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN, WinDPAPI.CryptProtectFlag.CRYPTPROTECT_LOCAL_MACHINE);
            } else {
                winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
            }
        } catch (Exception e) {
            // Failure is logged, not thrown. winDPAPI then stays null, encrypt and decrypt fail
            // with IOException, and test() returns false.
            LOGGER.error("Cannot initialize WinDPAPI", e);
        }
    }

    // Encoder

    /**
     * Encode a real value into a masked one using WinDPAPI.
     *
     * @param message a password to be masked
     * @return masked password
     * @throws IOException in case of encoding errors
     */
    @Override
    public String encrypt(String message) throws IOException {
        if (message == null) {
            return null;
        }

        if (message.length() == 0) {
            return "";
        }

        try {
            byte[] clearTextBytes = message.getBytes();
            // The DPAPI blob is stored as Base64 so it fits in a String.
            byte[] cipherTextBytes = winDPAPI.protectData(clearTextBytes);

            return Base64.getEncoder().encodeToString(cipherTextBytes);
        } catch (Exception e) {
            // Only the message is carried into the IOException; the cause and its stack trace are
            // dropped.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Decode a masked value into a real one using WinDPAPI
     *
     * @param encryptedMessage a masked password
     * @return real password
     */
    @Override
    public String decrypt(String encryptedMessage) throws IOException {
        if (encryptedMessage == null) {
            return null;
        }

        if (encryptedMessage.length() == 0) {
            return "";
        }

        try {
            byte[] cipherTextBytes = Base64.getDecoder().decode(encryptedMessage);

            byte[] decryptedBytes = winDPAPI.unprotectData(cipherTextBytes);
            // This uses the platform default charset, as the matching getBytes in encrypt does.
            return new String(decryptedBytes);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
