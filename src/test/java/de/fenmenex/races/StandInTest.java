package de.fenmenex.races;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Each test gets its own stand-in server in a fresh folder, stopped afterwards. */
abstract class StandInTest {
    @TempDir Path dir;
    StandIn s;

    @BeforeEach
    void start() throws Exception { s = new StandIn(dir); }

    @AfterEach
    void stop() { s.close(); }
}
