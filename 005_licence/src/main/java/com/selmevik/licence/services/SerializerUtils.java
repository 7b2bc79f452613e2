/*
 * Converts objects to and from JSON text with Gson and reads or writes that text to files. It can
 * pass the text through an IdEncryptor built from a key the caller supplies. The file methods
 * build on the string methods: reads load all bytes and then deserialize, while writes serialize
 * and then create or overwrite the file. No state is kept, and a new Gson is made per call.
 */
package com.selmevik.licence.services;

import com.google.gson.Gson;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.IdEncryptor;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.core.GenericType;

public class SerializerUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SerializerUtils.class);


    /**
     * Bytes are decoded with the platform default charset, the same charset serialize uses to
     * encode.
     */
    public <ObjectType> ObjectType deserialize(Path path, GenericType<ObjectType> objectType) throws IOException {
        byte[] serializedBytes = Files.readAllBytes(path);
        return deserialize(new String(serializedBytes), objectType);
    }

    /**
     * The key must be the one given to serializeEncrypted, since the whole file content is
     * decrypted as one string before parsing.
     */
    public <ObjectType> ObjectType deserializeEncrypted(String key, Path path, GenericType<ObjectType> objectType) throws IOException {
        byte[] serializedBytes = Files.readAllBytes(path);
        IdEncryptor idEncryptor = new IdEncryptor(key);
        String decrypted = idEncryptor.decrypt(new String(serializedBytes));
        return deserialize(decrypted, objectType);
    }

    /**
     * The GenericType carries the full generic type, so Gson can rebuild parameterized types such
     * as a list of a given element type.
     */
    public <ObjectType> ObjectType deserialize(String s, GenericType<ObjectType> objectType) {
        Gson gson = new Gson();
        ObjectType object = gson.fromJson(s, (Type) objectType.getType());

        return object;
    }

    public <ObjectType> String serialize(ObjectType object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public void serialize(Object object, Path path) throws IOException {
        byte[] serializedBytes = serialize(object).getBytes();
        Files.write(path, serializedBytes);
    }

    public void serializeEncrypted(String key, Object object, Path path) throws IOException {
        IdEncryptor idEncryptor = new IdEncryptor(key);
        String encrypted = idEncryptor.encrypt(serialize(object));
        Files.write(path, encrypted.getBytes());
    }


}
