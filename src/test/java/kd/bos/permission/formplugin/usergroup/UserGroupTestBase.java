package kd.bos.permission.formplugin.usergroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.permission.formplugin.FormTestBase;

/**
 * User 1 is a super user; groups 11 (users 201) above 12 (users 202, 203 disabled), 13 unclassified
 * alike, 14 of standard 31.
 */
abstract class UserGroupTestBase extends FormTestBase {
    @BeforeEach
    void groupData() throws IOException {
        data(Files.readString(Path.of("examples/usergroup/data.json")));
    }
}
