package app.hasi.assistant;

/**
 * The models each agent can use with the sign-in it has, without extra cost. Each entry is
 * {id, label}: the id is what the app saves and hands to the agent's CLI, the label what the user
 * reads.
 */
final class Models {
    private Models() {}

    private static final String[][] CLAUDE = {
            {"sonnet", "Claude Sonnet"}, {"opus", "Claude Opus"}, {"haiku", "Claude Haiku"}};
    private static final String[][] CODEX = {
            {"gpt-5-codex", "GPT-5 Codex"}, {"gpt-5", "GPT-5"}, {"gpt-5-mini", "GPT-5 mini"}};
    private static final String[][] OPENCODE = {
            {"opencode/gpt-5-nano", "GPT-5 nano"}, {"opencode/grok-code", "Grok Code Fast"},
            {"opencode/qwen3-coder", "Qwen3 Coder"}, {"opencode/kimi-k2", "Kimi K2"}};

    static String[][] freeForBackend(String backend) {
        if ("claude".equals(backend)) return CLAUDE;
        if ("codex".equals(backend)) return CODEX;
        return OPENCODE;
    }

    /** The id shown under a model's name. Ids are saved as the agent's CLI takes them, the terminal
     *  agent's with their provider; the agent's own provider is left out here. */
    static String displayId(String backend, String id) {
        return id.startsWith(backend + "/") ? id.substring(backend.length() + 1) : id;
    }
}
