package com.company.product.services.deploy.core;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Ids of deployed components: a random UUID as 16 bytes, and its 36-character text.
 */
public class DeployUtils {

    public static byte[] generateId() {
        UUID uuid = UUID.randomUUID();
        // The most significant half is written first, big-endian, which is the ByteBuffer default.
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    public static String convertIdByteToString(byte[] id) {
        ByteBuffer buffer = ByteBuffer.wrap(id);
        // This reads generateId's layout back. At least 16 bytes are needed, and any extra bytes
        // are ignored.
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    /**
     * Returns the id followed by the key.
     */
    public static byte[] concatIdAndKey(byte[] id, byte[] key) {
        // For example, a 16-byte id and a 32-byte key give 48 bytes.
        return ByteBuffer.allocate(id.length + key.length).put(id).put(key).array();
    }
}
