/*
 * A single self-check; run returns true when the checked behaviour holds.
 */
package app.guard;

public interface SelfTest {
    boolean run();
}
