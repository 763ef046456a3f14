package kd.bos.permission.formplugin.usergroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.permission.formplugin.FormTestBase;

/**
 * User 1 is a super user; unclassified groups 11 (user 201) above 12 (users 202, 203 disabled) and
 * 13; groups 14 above 15 of standard 31; user 201 in department 41, user 202 in 42.
 */
abstract class UserGroupTestBase extends FormTestBase {
    @BeforeEach
    void groupData() throws IOException {
        data(Files.readString(Path.of("examples/usergroup/data.json")));
    }
}
