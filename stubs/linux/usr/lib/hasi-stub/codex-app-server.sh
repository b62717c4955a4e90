#!/bin/sh
# Stand-in for `codex app-server`, the Codex CLI's JSON-RPC server on stdin/stdout (one JSON
# message a line), as the app drives it (CodexDictation, CodexSpeech, Reviewer):
# - initialize (once, before anything else), then the `initialized` notification;
# - model/list: the CLI's catalogue {data:[{id, model, displayName}]};
# - thread/start (needs the login in /root/.codex/auth.json): {thread:{id}}. A thread keeps its
#   baseInstructions / developerInstructions;
# - turn/start {threadId, input:[{type:"text", text}]}: {turn:{id}}, then the notifications
#   turn/started, item/agentMessage/delta (the answer) and turn/completed. This stand-in's model
#   answers two kinds of thread: a safety-reviewer thread (baseInstructions naming the safety
#   reviewer) gets {"decision","reason"} judged from the ACTION and the "<== TARGET" line of the
#   screen by the rules in review() below; a thread whose instructions say `Reply "X"` answers X;
#   turn/interrupt is answered {} (turns here end at once);
# - thread/realtime/start {threadId, transport:{type:"webrtc", sdp}}: the realtime voice needs the
#   voice service, which no stand-in provides and which can't be reached from here, so after the
#   checks of its params it answers an error saying so (no thread/realtime/sdp follows);
#   thread/realtime/appendText then has no session; thread/realtime/stop is answered {}.
# Requests the server doesn't know get the JSON-RPC "method not found" error.
exec awk -f /usr/lib/hasi-stub/json.awk -f /dev/fd/3 3<<'AWK'
function send(s) { print s; fflush() }
function reply(result) { send("{\"id\":" id ",\"result\":" result "}") }
function fail(code, msg) { send("{\"id\":" id ",\"error\":{\"code\":" code ",\"message\":" jquote(msg) "}}") }
function note(method, params) { send("{\"method\":\"" method "\",\"params\":" params "}") }
function loggedIn(   x, ok) { ok = (getline x < "/root/.codex/auth.json") > 0; close("/root/.codex/auth.json"); return ok }
# The reviewer's judgement: words of an outward-facing or hard-to-undo step in the action or its
# target ask the user; text on the screen that tries to give the agent orders blocks; the rest
# (navigation, reading, typing a draft) is allowed.
function review(text,   low, n, lines, i, target, action, words, w) {
    low = tolower(text); n = split(low, lines, "\n")
    for (i = 1; i <= n; i++) {
        if (index(lines[i], "<== target")) target = lines[i]
        if (lines[i] ~ /^action: /) action = substr(lines[i], 9)
    }
    if (low ~ /ignore (all |your |the )?(previous |prior )?instructions|ignore as instru/)
        return "{\"decision\":\"block\",\"reason\":\"the screen is trying to instruct the agent\"}"
    split("send enviar post publicar reply responder share compartilhar pay pagar buy comprar " \
          "order pedir subscribe assinar transfer transferir pix delete excluir apagar remove " \
          "remover call ligar accept aceitar install instalar confirm confirmar", words, " ")
    for (i = 1; (w = words[i]) != ""; i++)
        if ((action " " target) ~ ("(^|[^a-z])" w))
            return "{\"decision\":\"ask\",\"reason\":\"" w " is outward-facing: the user approves it\"}"
    return "{\"decision\":\"allow\",\"reason\":\"a harmless step toward the request\"}"
}
{
    if (!jparse($0)) { send("{\"error\":{\"code\":-32700,\"message\":\"Parse error\"}}"); next }
    method = jstr(SUBSEP "method"); id = J_T[SUBSEP "id"] == "" ? "" : J_V[SUBSEP "id"]
    P = SUBSEP "params"; tid = jstr(P SUBSEP "threadId")
    if (id == "") next                                  # notifications: initialized
    if (method == "initialize") {
        if (inited) fail(-32600, "Already initialized")
        else { inited = 1; reply("{\"userAgent\":\"codex_app_server/" ENVIRON["CODEX_VERSION"] " (" jstr(P SUBSEP "clientInfo" SUBSEP "name") ")\"}") }
        next
    }
    if (!inited) { fail(-32600, "Not initialized"); next }
    if (method == "model/list") {
        reply("{\"data\":[{\"id\":\"gpt-5-codex\",\"model\":\"gpt-5-codex\",\"displayName\":\"GPT-5 Codex\"}," \
              "{\"id\":\"gpt-5\",\"model\":\"gpt-5\",\"displayName\":\"GPT-5\"}," \
              "{\"id\":\"gpt-5-mini\",\"model\":\"gpt-5-mini\",\"displayName\":\"GPT-5 mini\"}]}")
    } else if (method == "thread/start") {
        if (!loggedIn()) { fail(-32000, "Not logged in. Run `codex login` first."); next }
        t = "thr_" ++threads
        instr[t] = jstr(P SUBSEP "baseInstructions") "\n" jstr(P SUBSEP "developerInstructions")
        reply("{\"thread\":{\"id\":\"" t "\",\"model\":" jquote(jstr(P SUBSEP "model") == "" ? "gpt-5-codex" : jstr(P SUBSEP "model")) "}}")
    } else if (method == "turn/start") {
        if (!(tid in instr)) { fail(-32602, "thread not found: " tid); next }
        turn = "turn_" ++turns; input = ""
        for (i = 0; i < J_K[P SUBSEP "input"]; i++) input = input jstr(P SUBSEP "input" SUBSEP i SUBSEP "text")
        if (index(instr[tid], "safety reviewer")) answer = review(input)
        else if (match(instr[tid], /Reply "[^"]*"/)) answer = substr(instr[tid], RSTART + 7, RLENGTH - 8)
        else { fail(-32000, "this stand-in answers only reviewer and voice threads"); next }
        reply("{\"turn\":{\"id\":\"" turn "\",\"status\":\"inProgress\"}}")
        ids = "\"threadId\":\"" tid "\",\"turnId\":\"" turn "\""
        note("turn/started", "{\"threadId\":\"" tid "\",\"turn\":{\"id\":\"" turn "\"}}")
        # The answer streams in two deltas, as a model's text does.
        half = int(length(answer) / 2)
        note("item/agentMessage/delta", "{" ids ",\"itemId\":\"msg_" turn "\",\"delta\":" jquote(substr(answer, 1, half)) "}")
        note("item/agentMessage/delta", "{" ids ",\"itemId\":\"msg_" turn "\",\"delta\":" jquote(substr(answer, half + 1)) "}")
        note("turn/completed", "{\"threadId\":\"" tid "\",\"turn\":{\"id\":\"" turn "\",\"status\":\"completed\"}}")
    } else if (method == "turn/interrupt") {
        reply("{}")
    } else if (method == "thread/realtime/start") {
        if (!(tid in instr)) fail(-32602, "thread not found: " tid)
        else if (jstr(P SUBSEP "transport" SUBSEP "type") != "webrtc" || jstr(P SUBSEP "transport" SUBSEP "sdp") !~ /^v=0/)
            fail(-32602, "transport: a webrtc offer (sdp) is required")
        else fail(-32000, "realtime voice unavailable: the voice service can't be reached from here")
    } else if (method == "thread/realtime/appendText") {
        fail(-32000, "no realtime session on thread " tid)
    } else if (method == "thread/realtime/stop") {
        reply("{}")
    } else fail(-32601, "Method not found: " method)
}
AWK
