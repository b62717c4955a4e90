#!/bin/sh
# Stand-in for Claude Code's interactive screen (`claude` with no arguments in a terminal) as far
# as the app's dictation (ClaudeDictation) uses it: a login and a trusted folder are needed
# (/root/.claude/.credentials.json; .projects[cwd].hasTrustDialogAccepted in /root/.claude.json,
# else the trust question), then the input box under the prompt marker ❯ between two rules, and
# a status line below. `/voice hold` turns on hold-to-talk voice input in the language of
# .claude/settings.json; `/exit` quits.
#
# Holding. The app's terminal has no tty: it echoes keys itself and hands this program whole
# lines only, so a held Space can't be seen here. The hold is the microphone stream instead:
# from 2 s after `/voice hold` (the app starts holding 1.5 s after it), each time the app's mic
# server runs with a new token (/root/.hasi/mic-token, one per dictation) the screen records it
# once with `sox -d` (the mic stream of MicServer; up to three times while it gives no audio),
# showing "recording" while it does, and the words it hears go into the input box as they come.
# The cursor is parked at the bottom, where the app's echo of the held Space lands.
#
# Hearing. No speech recognizer exists here, so speech is heard in a plain code that a test or a
# run plays into the phone's microphone: 16 kHz 16-bit mono PCM in which each byte B of the UTF-8
# text lasts 80 ms (1280 samples) as a square wave alternating +128*B and -128*B (text bytes are
# >= 32, so >= 4096: loud to the app's level meter), and quiet is samples under 2048 in
# magnitude. A run of N samples at one amplitude is round(N / 1280) bytes; 600 ms of quiet after
# speech ends an utterance, and the status goes back to idle with the words left in the box.
S=/tmp/claude-tui.$$
mkdir -p $S
trap 'kill $rec 2>/dev/null; rm -rf $S' EXIT
trap 'exit 130' INT TERM
cols=${COLUMNS:-80}
rule=; i=2; while [ $i -lt $cols ]; do rule="$rule─"; i=$((i + 1)); done
lang=$(jq -r '.language // "en"' .claude/settings.json 2>/dev/null || echo en)
: > $S/input
draw() {
    printf '\033[H\033[2J ✻ Claude Code  %s\r\n\r\n%s\r\n❯ %s\r\n%s\r\n  %s\033[%d;1H' \
        "$PWD" "$rule" "$(cat $S/input)" "$rule" "$(cat $S/status)" "$((${LINES:-24} - 2))"
}
status() { printf '%s' "$1" > $S/status; draw; }

[ -s /root/.claude/.credentials.json ] || { echo "Not logged in · Run /login with a Claude account"; exit 1; }
if [ "$(jq -r --arg d "$PWD" '.projects[$d].hasTrustDialogAccepted' /root/.claude.json 2>/dev/null)" != true ]; then
    printf 'Do you trust the files in this folder?\r\n%s\r\n\r\n ❯ 1. Yes, proceed\r\n   2. No, exit\r\n' "$PWD"
    read -r answer && [ "$answer" = 1 ] || exit 1
    f=/root/.claude.json; [ -s $f ] || echo '{}' > $f
    jq --arg d "$PWD" '.projects[$d].hasTrustDialogAccepted=true' $f > $S/c.json && cat $S/c.json > $f
fi

# One recording: the mic stream decoded as above; P<text> lines are the words so far, F ends an
# utterance.
hear() {
    status "● recording… ($lang)"
    sox -q -d -t raw -r 16000 -c 1 -b 16 -e signed-integer - 2>>$S/err | od -An -v -td2 -w2 | awk '
        function flush(  k) {
            for (k = int((run + 640) / 1280); k > 0; k--) {
                if (gap) { text = text " "; gap = 0 }
                text = text sprintf("%c", cur); said = 1
                # Shown only at the end of a whole UTF-8 character.
                need = cur >= 240 ? 3 : cur >= 224 ? 2 : cur >= 192 ? 1 : cur >= 128 ? need - 1 : 0
            }
            if (run >= 640 && !need) { print "P" text; fflush() }
            run = 0
        }
        { a = $1 < 0 ? -$1 : $1
          if (a < 2048) { if (run) flush(); cur = 0
                          if (said && ++quiet == 9600) { print "F"; fflush(); said = 0; gap = 1 }
                          next }
          quiet = 0; b = int((a + 64) / 128)
          if (b != cur) { if (run) flush(); cur = b }
          run++ }
        END { if (run) flush(); if (said) print "F"; if (NR) print "E" }' |
    while IFS= read -r l; do
        case "$l" in
            P*) printf '%s' "${l#P}" > $S/input; status "● recording… ($lang)" ;;
            F) status "Voice mode · hold Space to talk ($lang)" ;;
            E) : > $S/heard ;;
        esac
    done
    status "Voice mode · hold Space to talk ($lang)"
}
record() {
    sleep 2
    seen=
    while :; do
        tok=$(cat /root/.hasi/mic-token 2>/dev/null)
        if [ -n "$tok" ] && [ "$tok" != "$seen" ]; then
            rm -f $S/heard
            if command -v sox >/dev/null; then hear; else status "Voice needs SoX: apk add sox"; fi
            # A stream that gave no audio at all is tried twice more.
            [ "$tok" = "$last" ] && tries=$((tries + 1)) || { last=$tok; tries=1; }
            [ -e $S/heard ] || [ $tries -ge 3 ] && seen=$tok
        fi
        sleep 0.3
    done
}

status "? for shortcuts"
while IFS= read -r line; do
    case "$line" in
        "/voice hold")
            [ -n "$rec" ] || { record & rec=$!; }
            status "Voice mode · hold Space to talk ($lang)" ;;
        /exit) exit 0 ;;
        "") draw ;;
        *) printf '%s' "$line" > $S/input; status "This screen only takes voice input here" ;;
    esac
done
