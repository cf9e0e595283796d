package zenverel.mobile;

public class EnvironmentCheck {

    ZenveRel program;

    final int OK = 999;

    /**
     * Keeps a reference to the given ZenveRel, not a copy.
     */
    public EnvironmentCheck(ZenveRel s) {
        program = s;
    }
}
