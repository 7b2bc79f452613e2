package com.selmevik.workflow.core.utils.digestlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Digest lists as the digest list operations use them: written as Nuix .hash files that the
 * import side (DigestHelperUtils) reads back, combined, and exported as text.
 */
class DigestHelperTest {
    private static final MD5Hash A = new MD5Hash("00000000000000000000000000000001");
    private static final MD5Hash B = new MD5Hash("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
    private static final MD5Hash C = new MD5Hash("0123456789abcdef0123456789abcdef");

    @TempDir
    Path temp;

    @Test
    void listsAreWrittenCombinedAndExported() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            checkDigestLists();
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private void checkDigestLists() throws Exception {
        DigestHelper digestHelper = new DigestHelper(null);
        assertThrows(NoSuchFileException.class, () -> digestHelper.addToDigestList("first", Set.of(A)));

        digestHelper.createDigestList("first", DigestLocation.USER, Set.of(A, B));
        assertEquals(1, digestHelper.addToDigestList("first", Set.of(B, C)));
        digestHelper.createDigestList("second", DigestLocation.USER, Set.of(B));
        assertEquals(2, digestHelper.manageDigestLists("first", "second", DigestOperation.SUBTRACT, "result", DigestLocation.USER, false));
        assertThrows(FileAlreadyExistsException.class,
                () -> digestHelper.manageDigestLists("first", "second", DigestOperation.ADD, "result", DigestLocation.USER, false));

        Path hashFile = temp.resolve(".nuix/Digest Lists/result.hash");
        assertEquals(Set.of(A, C), DigestHelperUtils.getMd5HashSetFromFile(hashFile.toString()));
        Path textFile = temp.resolve("result.txt");
        digestHelper.exportDigestList("result", textFile.toString(), false);
        assertEquals(List.of(A.toString(), C.toString()), Files.readAllLines(textFile));
    }
}
