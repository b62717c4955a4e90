package app.hasi.assistant;

/**
 * The models each agent can use with the sign-in it has, without extra cost. Each entry is
 * {id, label}: the id is what the app saves, the label what the user reads.
 */
final class Models {
    private Models() {}

    private static final String[][] CLAUDE = {
            {"sonnet", "Claude Sonnet"}, {"opus", "Claude Opus"}, {"haiku", "Claude Haiku"}};
    private static final String[][] CODEX = {
            {"gpt-5-codex", "GPT-5 Codex"}, {"gpt-5", "GPT-5"}, {"gpt-5-mini", "GPT-5 mini"}};
    private static final String[][] OPENCODE = {
            {"gpt-5-nano", "GPT-5 nano"}, {"grok-code", "Grok Code Fast"},
            {"qwen3-coder", "Qwen3 Coder"}, {"kimi-k2", "Kimi K2"}};

    static String[][] freeForBackend(String backend) {
        if ("claude".equals(backend)) return CLAUDE;
        if ("codex".equals(backend)) return CODEX;
        return OPENCODE;
    }

    /** The id as the agent's CLI takes it: the terminal agent names the provider too. */
    static String displayId(String backend, String id) {
        return "claude".equals(backend) || "codex".equals(backend) ? id : "opencode/" + id;
    }
}
