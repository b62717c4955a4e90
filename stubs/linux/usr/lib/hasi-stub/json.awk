# JSON for the stand-ins written in awk (busybox awk has none). jparse(text) reads one JSON value
# into J_T (type: o object, a array, s string, n number, b boolean, z null), J_V (a scalar as its
# JSON text) and J_K (an object's keys joined by SUBSEP, an array's length), keyed by path: the
# keys from the root each after a SUBSEP ("" is the root, SUBSEP "a" SUBSEP 0 is .a[0]). jdump(path) writes a node as compact
# JSON, jput(path, json) puts a value there (creating the objects on the way), jstr(path) is a
# string's text (junq unquotes one), jquote(text) quotes a text as a JSON string.
function jparse(s) { delete J_T; delete J_V; delete J_K; J_s = s; return jval("") }
function jws() { sub(/^[ \t\r\n]+/, "", J_s) }
function jval(p,   c, k) {
    jws(); c = substr(J_s, 1, 1)
    if (c == "{") {
        J_T[p] = "o"; J_K[p] = ""; J_s = substr(J_s, 2); jws()
        if (substr(J_s, 1, 1) == "}") { J_s = substr(J_s, 2); return 1 }
        while (1) {
            jws()
            if (!match(J_s, /^"([^"\\]|\\.)*"/)) return 0
            k = substr(J_s, 2, RLENGTH - 2); J_s = substr(J_s, RLENGTH + 1); jws()
            if (substr(J_s, 1, 1) != ":") return 0
            J_s = substr(J_s, 2); jkey(p, k)
            if (!jval(p SUBSEP k)) return 0
            jws(); c = substr(J_s, 1, 1); J_s = substr(J_s, 2)
            if (c == "}") return 1
            if (c != ",") return 0
        }
    }
    if (c == "[") {
        J_T[p] = "a"; J_K[p] = 0; J_s = substr(J_s, 2); jws()
        if (substr(J_s, 1, 1) == "]") { J_s = substr(J_s, 2); return 1 }
        while (1) {
            if (!jval(p SUBSEP J_K[p]++)) return 0
            jws(); c = substr(J_s, 1, 1); J_s = substr(J_s, 2)
            if (c == "]") return 1
            if (c != ",") return 0
        }
    }
    if (match(J_s, /^"([^"\\]|\\.)*"/)) J_T[p] = "s"
    else if (match(J_s, /^-?[0-9][0-9.eE+-]*/)) J_T[p] = "n"
    else if (match(J_s, /^(true|false)/)) J_T[p] = "b"
    else if (match(J_s, /^null/)) J_T[p] = "z"
    else return 0
    J_V[p] = substr(J_s, 1, RLENGTH); J_s = substr(J_s, RLENGTH + 1)
    return 1
}
function jkey(p, k) {
    if (index(SUBSEP J_K[p] SUBSEP, SUBSEP k SUBSEP)) return
    J_K[p] = J_K[p] == "" ? k : J_K[p] SUBSEP k
}
function jdump(p,   t, out, n, i, ks) {
    t = J_T[p]
    if (t == "o") {
        n = J_K[p] == "" ? 0 : split(J_K[p], ks, SUBSEP); out = ""
        for (i = 1; i <= n; i++) out = out (i > 1 ? "," : "") "\"" ks[i] "\":" jdump(p SUBSEP ks[i])
        return "{" out "}"
    }
    if (t == "a") {
        out = ""
        for (i = 0; i < J_K[p]; i++) out = out (i ? "," : "") jdump(p SUBSEP i)
        return "[" out "]"
    }
    return t == "" ? "null" : J_V[p]
}
function jput(p, json,   parent, k, cut, save) {
    if (p != "") {
        cut = jlast(p); parent = substr(p, 1, cut - 1); k = substr(p, cut + 1)
        if (J_T[parent] != "o") { jput(parent, "{}") }
        jkey(parent, k)
    }
    save = J_s; J_s = json; jval(p); J_s = save
}
# The position of the SUBSEP before a path's last key.
function jlast(p,   i) { for (i = length(p); i > 1; i--) if (substr(p, i, 1) == SUBSEP) break; return i }
function jstr(p) { return J_T[p] == "s" ? junq(J_V[p]) : J_T[p] == "" ? "" : J_V[p] }
function junq(v,   s) {
    s = substr(v, 2, length(v) - 2)
    gsub(/\\n/, "\n", s); gsub(/\\t/, "\t", s); gsub(/\\r/, "\r", s); gsub(/\\\//, "/", s)
    gsub(/\\"/, "\"", s); gsub(/\\\\/, "\\", s)
    return s
}
function jquote(s) {
    gsub(/\\/, "\\\\", s); gsub(/"/, "\\\"", s); gsub(/\n/, "\\n", s); gsub(/\r/, "\\r", s); gsub(/\t/, "\\t", s)
    return "\"" s "\""
}
