/*
 * heartsjni: the Hearts rules engine behind com.dorletec.hearts.HeartsJNI. One game at a time,
 * kept in this library. Seat 0 is the human, seats 1 to 3 the computer players; play goes
 * 0, 1, 2, 3 and passing left gives to the next seat.
 *
 * Cards are two characters, rank 2-9 T J Q K A then suit C D S H: "QS", "TH", "2C".
 *
 * Rules (newGame): {"endScore":100}, the score that ends the game.
 *
 * Input (inputTurn):
 *   {"cmd":3001,"cards":["2C","3D","QS"]}  pass three cards
 *   {"cmd":3002,"card":"4H"}               play a card
 *   {"cmd":3003,"add":true}                after the human's moon shot: true adds 26 to the
 *                                          others, false takes 26 from the human's score
 *
 * Game (newGame, getGame, loadDebugScenario, and "game" in a stream):
 *   {"hand":1,"pass":"left|right|across|none","phase":"pass|play|moon|over","endScore":100,
 *    "heartsBroken":false,"tricksPlayed":0,"turn":0,"leader":0,
 *    "players":[{"seat":0,"score":0,"handScore":0,"cards":13},...],
 *    "cards":["2C",...],                 the human's hand
 *    "trick":[{"seat":1,"card":"2C"},...], the cards on the table, in the order played
 *    "legal":["2C"]}                      what the human may play now (phase play)
 *   The phase says what the human must do: pass three cards, play a card, choose the moon
 *   points, or nothing (the game is over). The computer players move until it is the human's
 *   turn.
 *
 * Stream (inputTurn): {"events":[...],"next":"<phase>","game":{<game>}}, events in order:
 *   {"type":"error","msg":"..."}                  input refused; nothing changed
 *   {"type":"pass","dir":"left","cards":[...]}    the human's passed cards
 *   {"type":"receive","cards":[...]}              the cards the human received
 *   {"type":"play","seat":1,"card":"2C"}
 *   {"type":"trick","seat":2,"points":3}          seat 2 took the trick
 *   {"type":"moon","seat":0}                      all 26 points to one seat; seat 0 must choose
 *   {"type":"handOver","handScores":[...],"scores":[...]}
 *   {"type":"gameOver","scores":[...],"won":true,"stats":{"gamesPlayed":1,"gamesWon":1,
 *     "gamesLost":0,"handsPlayed":5,"tricksTaken":20,"moonshoots":0,"score":43}}
 *   {"type":"deal","hand":2,"pass":"right","cards":[...]}  the next hand, the human's cards
 *
 * Saved game (saveGame, loadGame): one line, the word hearts, then the numbers of the Game struct
 * below in their order (cards as 0 to 51: suit C D S H times 13, plus rank 2 to A as 0 to 12).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SUIT(c) ((c) / 13)
#define RANK(c) ((c) % 13)
#define HEARTS 3
#define QUEEN_OF_SPADES 36
#define CMD_PASS 3001
#define CMD_PLAY 3002
#define CMD_MOON 3003

enum { PASS, PLAY, MOON, OVER };
static const char *PHASES[] = { "pass", "play", "moon", "over" };
static const char *PASSES[] = { "left", "right", "across", "none" };
static const int PASS_OFFSET[] = { 1, 3, 2, 0 };
static const char *RANKS = "23456789TJQKA", *SUITS = "CDSH";

/* Only ints, so that saveGame and loadGame can write and read it as a list of numbers. */
typedef struct {
  int started, phase, endScore, hand; /* hand: hands dealt so far */
  int has[4][52];
  int score[4], handScore[4];
  int trick[4]; /* each seat's card on the table, or -1 */
  int leader, turn, played, tricksPlayed, heartsBroken;
  int handsPlayed, humanTricks, humanMoons;
} Game;

static Game g;
static char buf[65536];
static size_t len;
static int events;

static void vout(const char *fmt, va_list ap) {
  if (len < sizeof buf)
    len += vsnprintf(buf + len, sizeof buf - len, fmt, ap);
}

static void out(const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  vout(fmt, ap);
  va_end(ap);
}

/* Starts the next event of the stream; the caller writes its fields and closes it. */
static void event(const char *type) {
  out("%s{\"type\":\"%s\"", events++ ? "," : "", type);
}

static void outCard(int c) {
  out("\"%c%c\"", RANKS[RANK(c)], SUITS[SUIT(c)]);
}

static void outCards(const int *cards, int n) {
  out("[");
  for (int i = 0; i < n; i++) {
    if (i) out(",");
    outCard(cards[i]);
  }
  out("]");
}

static void outHand(int seat) {
  int cards[52], n = 0;
  for (int c = 0; c < 52; c++)
    if (g.has[seat][c]) cards[n++] = c;
  outCards(cards, n);
}

static void outInts(const int *v) {
  out("[%d,%d,%d,%d]", v[0], v[1], v[2], v[3]);
}

static int parseCard(const char *s) {
  const char *r = s[0] ? strchr(RANKS, s[0]) : NULL, *u = s[1] ? strchr(SUITS, s[1]) : NULL;
  return r && u ? (int)(u - SUITS) * 13 + (int)(r - RANKS) : -1;
}

/* The text after "key": in a flat JSON object, or NULL. */
static const char *field(const char *json, const char *key) {
  char pattern[32];
  snprintf(pattern, sizeof pattern, "\"%s\"", key);
  const char *p = strstr(json, pattern);
  if (!p) return NULL;
  p += strlen(pattern);
  while (*p == ' ' || *p == ':' || *p == '\t' || *p == '\n' || *p == '\r') p++;
  return p;
}

static int points(int c) {
  return SUIT(c) == HEARTS ? 1 : c == QUEEN_OF_SPADES ? 13 : 0;
}

/* Cards of that suit in the seat's hand; suit -1 counts all, -2 those worth no points. */
static int count(int seat, int suit) {
  int n = 0;
  for (int c = 0; c < 52; c++)
    if (g.has[seat][c] && (suit == -1 || (suit == -2 ? !points(c) : SUIT(c) == suit))) n++;
  return n;
}

/* Left, right, across, none, by hand; "none" before the first deal. */
static int passDir(void) {
  return (g.hand + 3) % 4;
}

/* Why the seat may not play the card now, or NULL when it may. */
static const char *illegal(int seat, int c) {
  if (c < 0 || !g.has[seat][c]) return "That card is not in your hand.";
  if (g.played == 0) {
    if (g.tricksPlayed == 0 && c != 0) return "The two of clubs leads the first trick.";
    if (SUIT(c) == HEARTS && !g.heartsBroken && count(seat, HEARTS) < count(seat, -1))
      return "Hearts have not been broken yet.";
    return NULL;
  }
  int led = SUIT(g.trick[g.leader]);
  if (SUIT(c) != led && count(seat, led)) return "You must follow suit.";
  if (g.tricksPlayed == 0 && points(c) && count(seat, -2))
    return "No points may be played on the first trick.";
  return NULL;
}

/* The seat whose card takes the trick so far: the highest of the suit led. */
static int winningSeat(void) {
  int winner = g.leader;
  for (int i = 1; i < g.played; i++) {
    int s = (g.leader + i) % 4;
    if (SUIT(g.trick[s]) == SUIT(g.trick[g.leader]) && RANK(g.trick[s]) > RANK(g.trick[winner]))
      winner = s;
  }
  return winner;
}

/* The computer player's card: lead low, duck under the winning card, shed points when void. */
static int choose(int seat) {
  int best = -1, bestValue = -1000;
  int led = g.played ? SUIT(g.trick[g.leader]) : -1, win = g.played ? g.trick[winningSeat()] : -1;
  for (int c = 0; c < 52; c++) {
    if (illegal(seat, c)) continue;
    int value;
    if (led < 0) value = -RANK(c);
    else if (SUIT(c) == led) value = RANK(c) < RANK(win) ? 100 + RANK(c) : -RANK(c);
    else value = c == QUEEN_OF_SPADES ? 200 : points(c) ? 100 + RANK(c) : RANK(c);
    if (value > bestValue) {
      best = c;
      bestValue = value;
    }
  }
  return best;
}

/* The computer player's three passed cards: the queen, ace and king of spades, then high hearts,
 * then high cards. */
static void choosePass(int seat, int *cards) {
  for (int n = 0; n < 3; n++) {
    int bestValue = -1;
    for (int c = 0; c < 52; c++) {
      if (!g.has[seat][c] || (n > 0 && c == cards[0]) || (n > 1 && c == cards[1])) continue;
      int value = c == QUEEN_OF_SPADES ? 100 : c > QUEEN_OF_SPADES && SUIT(c) == 2 ? 90 + RANK(c)
        : SUIT(c) == HEARTS ? 50 + RANK(c) : RANK(c);
      if (value > bestValue) {
        cards[n] = c;
        bestValue = value;
      }
    }
  }
}

static void deal(void);

static void gameOver(void) {
  int low = g.score[0];
  for (int s = 1; s < 4; s++)
    if (g.score[s] < low) low = g.score[s];
  int won = g.score[0] == low;
  g.phase = OVER;
  event("gameOver");
  out(",\"scores\":");
  outInts(g.score);
  out(",\"won\":%s,\"stats\":{\"gamesPlayed\":1,\"gamesWon\":%d,\"gamesLost\":%d,\"handsPlayed\":%d,"
      "\"tricksTaken\":%d,\"moonshoots\":%d,\"score\":%d}}", won ? "true" : "false", won, !won,
      g.handsPlayed, g.humanTricks, g.humanMoons, g.score[0]);
}

/* Adds the hand's points to the scores, then ends the game or deals the next hand. */
static void scoreHand(void) {
  int over = 0;
  for (int s = 0; s < 4; s++) {
    g.score[s] += g.handScore[s];
    if (g.score[s] >= g.endScore) over = 1;
  }
  event("handOver");
  out(",\"handScores\":");
  outInts(g.handScore);
  out(",\"scores\":");
  outInts(g.score);
  out("}");
  if (over)
    gameOver();
  else
    deal();
}

static void endHand(void) {
  g.handsPlayed++;
  for (int s = 0; s < 4; s++) {
    if (g.handScore[s] != 26) continue;
    event("moon");
    out(",\"seat\":%d}", s);
    if (s == 0) {
      g.humanMoons++;
      g.phase = MOON;
      return;
    }
    for (int o = 0; o < 4; o++)
      g.handScore[o] = o == s ? 0 : 26;
    break;
  }
  scoreHand();
}

static void playCard(int seat, int c) {
  g.has[seat][c] = 0;
  g.trick[seat] = c;
  g.played++;
  if (SUIT(c) == HEARTS) g.heartsBroken = 1;
  event("play");
  out(",\"seat\":%d,\"card\":", seat);
  outCard(c);
  out("}");
  g.turn = (seat + 1) % 4;
  if (g.played < 4) return;

  int winner = winningSeat(), taken = 0;
  for (int s = 0; s < 4; s++) {
    taken += points(g.trick[s]);
    g.trick[s] = -1;
  }
  g.handScore[winner] += taken;
  if (winner == 0) g.humanTricks++;
  g.tricksPlayed++;
  g.played = 0;
  g.leader = g.turn = winner;
  event("trick");
  out(",\"seat\":%d,\"points\":%d}", winner, taken);
  if (g.tricksPlayed == 13) endHand();
}

/* The computer players move until it is the human's turn or the phase changes. */
static void runComputers(void) {
  while (g.phase == PLAY && g.turn != 0)
    playCard(g.turn, choose(g.turn));
}

static void startPlay(void) {
  for (int s = 0; s < 4; s++)
    if (g.has[s][0]) g.leader = g.turn = s;
  g.phase = PLAY;
  runComputers();
}

static void deal(void) {
  static int seeded;
  int deck[52];
  if (!seeded) {
    srand((unsigned)time(NULL));
    seeded = 1;
  }
  for (int i = 0; i < 52; i++) deck[i] = i;
  for (int i = 51; i > 0; i--) {
    int j = rand() % (i + 1), t = deck[i];
    deck[i] = deck[j];
    deck[j] = t;
  }
  memset(g.has, 0, sizeof g.has);
  for (int i = 0; i < 52; i++) g.has[i % 4][deck[i]] = 1;
  for (int s = 0; s < 4; s++) {
    g.handScore[s] = 0;
    g.trick[s] = -1;
  }
  g.hand++;
  g.played = g.tricksPlayed = g.heartsBroken = 0;
  g.phase = PASS;
  event("deal");
  out(",\"hand\":%d,\"pass\":\"%s\",\"cards\":", g.hand, PASSES[passDir()]);
  outHand(0);
  out("}");
  if (PASS_OFFSET[passDir()] == 0) startPlay();
}

static void outGame(void) {
  out("{\"hand\":%d,\"pass\":\"%s\",\"phase\":\"%s\",\"endScore\":%d,\"heartsBroken\":%s,"
      "\"tricksPlayed\":%d,\"turn\":%d,\"leader\":%d,\"players\":[", g.hand, PASSES[passDir()],
      PHASES[g.phase], g.endScore, g.heartsBroken ? "true" : "false", g.tricksPlayed, g.turn,
      g.leader);
  for (int s = 0; s < 4; s++)
    out("%s{\"seat\":%d,\"score\":%d,\"handScore\":%d,\"cards\":%d}", s ? "," : "", s, g.score[s],
        g.handScore[s], count(s, -1));
  out("],\"cards\":");
  outHand(0);
  out(",\"trick\":[");
  for (int i = 0; i < g.played; i++) {
    int s = (g.leader + i) % 4;
    out("%s{\"seat\":%d,\"card\":", i ? "," : "", s);
    outCard(g.trick[s]);
    out("}");
  }
  out("],\"legal\":[");
  int n = 0;
  for (int c = 0; c < 52 && g.phase == PLAY && g.turn == 0; c++) {
    if (illegal(0, c)) continue;
    if (n++) out(",");
    outCard(c);
  }
  out("]}");
}

/* The game alone, as a Java string; events that led to it are dropped. */
static jstring gameString(JNIEnv *env) {
  len = 0;
  outGame();
  return (*env)->NewStringUTF(env, buf);
}

static void error(const char *msg) {
  event("error");
  out(",\"msg\":\"%s\"}", msg);
}

static void inputPass(const char *json) {
  const char *p = field(json, "cards");
  int cards[4][3], n = 0;
  if (g.phase != PASS) {
    error("It is not time to pass cards.");
    return;
  }
  for (; p && *p && *p != ']'; p++) {
    if (*p != '"') continue;
    int c = parseCard(p + 1);
    if (c < 0 || !g.has[0][c] || n == 3 || (n > 0 && cards[0][0] == c) || (n > 1 && cards[0][1] == c)) {
      n = -1;
      break;
    }
    cards[0][n++] = c;
    p = strchr(p + 1, '"');
    if (!p) break;
  }
  if (n != 3) {
    error("Pass exactly three different cards from your hand.");
    return;
  }
  for (int s = 1; s < 4; s++) choosePass(s, cards[s]);
  int offset = PASS_OFFSET[passDir()];
  for (int s = 0; s < 4; s++)
    for (int i = 0; i < 3; i++) {
      g.has[s][cards[s][i]] = 0;
      g.has[(s + offset) % 4][cards[s][i]] = 1;
    }
  event("pass");
  out(",\"dir\":\"%s\",\"cards\":", PASSES[passDir()]);
  outCards(cards[0], 3);
  out("}");
  event("receive");
  out(",\"cards\":");
  outCards(cards[(4 - offset) % 4], 3);
  out("}");
  startPlay();
}

static void inputPlay(const char *json) {
  const char *p = field(json, "card");
  if (g.phase != PLAY || g.turn != 0) {
    error("It is not your turn to play.");
    return;
  }
  int c = p && *p == '"' ? parseCard(p + 1) : -1;
  const char *why = illegal(0, c);
  if (why) {
    error(why);
    return;
  }
  playCard(0, c);
  runComputers();
}

static void inputMoon(const char *json) {
  const char *p = field(json, "add");
  if (g.phase != MOON) {
    error("There are no moon points to choose.");
    return;
  }
  int add = p && strncmp(p, "true", 4) == 0;
  for (int s = 0; s < 4; s++)
    g.handScore[s] = add ? (s ? 26 : 0) : (s ? 0 : -26);
  scoreHand();
}

static void throwIO(JNIEnv *env, const char *msg) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

JNIEXPORT jstring JNICALL Java_com_dorletec_hearts_HeartsJNI_newGame(JNIEnv *env, jclass cls, jstring rules) {
  const char *json = (*env)->GetStringUTFChars(env, rules, NULL);
  const char *p = field(json, "endScore");
  int endScore = p ? atoi(p + (*p == '"')) : 0;
  (*env)->ReleaseStringUTFChars(env, rules, json);
  memset(&g, 0, sizeof g);
  g.started = 1;
  g.endScore = endScore > 0 ? endScore : 100;
  deal();
  return gameString(env);
}

JNIEXPORT jstring JNICALL Java_com_dorletec_hearts_HeartsJNI_inputTurn(JNIEnv *env, jclass cls, jstring info) {
  const char *json = (*env)->GetStringUTFChars(env, info, NULL);
  const char *p = field(json, "cmd");
  int cmd = p ? atoi(p) : 0;
  len = 0;
  events = 0;
  out("{\"events\":[");
  if (!g.started || g.phase == OVER) error("There is no game running.");
  else if (cmd == CMD_PASS) inputPass(json);
  else if (cmd == CMD_PLAY) inputPlay(json);
  else if (cmd == CMD_MOON) inputMoon(json);
  else error("Unknown input.");
  (*env)->ReleaseStringUTFChars(env, info, json);
  out("],\"next\":\"%s\",\"game\":", PHASES[g.phase]);
  outGame();
  out("}");
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_dorletec_hearts_HeartsJNI_getGame(JNIEnv *env, jclass cls, jstring path) {
  return gameString(env);
}

JNIEXPORT jboolean JNICALL Java_com_dorletec_hearts_HeartsJNI_gameIsRunning(JNIEnv *env, jclass cls) {
  return g.started && g.phase != OVER;
}

/* Opens the file that the Java path names, or throws IOException with the message. */
static FILE *openFile(JNIEnv *env, jstring path, const char *mode, const char *msg) {
  const char *name = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *f = fopen(name, mode);
  (*env)->ReleaseStringUTFChars(env, path, name);
  if (!f) throwIO(env, msg);
  return f;
}

JNIEXPORT void JNICALL Java_com_dorletec_hearts_HeartsJNI_saveGame(JNIEnv *env, jclass cls, jstring path) {
  if (!g.started) return;
  FILE *f = openFile(env, path, "w", "Cannot write the game file");
  if (!f) return;
  const int *v = (const int *)&g;
  fprintf(f, "hearts");
  for (size_t i = 0; i < sizeof g / sizeof(int); i++) fprintf(f, " %d", v[i]);
  fprintf(f, "\n");
  fclose(f);
}

JNIEXPORT void JNICALL Java_com_dorletec_hearts_HeartsJNI_loadGame(JNIEnv *env, jclass cls, jstring path) {
  FILE *f = openFile(env, path, "r", "No saved game");
  if (!f) return;
  Game loaded;
  int *v = (int *)&loaded;
  size_t n = 0;
  char magic[8] = "";
  if (fscanf(f, "%7s", magic) == 1 && strcmp(magic, "hearts") == 0)
    while (n < sizeof loaded / sizeof(int) && fscanf(f, "%d", &v[n]) == 1) n++;
  fclose(f);
  if (n < sizeof loaded / sizeof(int) || !loaded.started) {
    throwIO(env, "Unreadable saved game");
    return;
  }
  g = loaded;
}

/* Fixed positions near a hand's end, two cards each, whose play-out gives what the name says. */
static const struct {
  const char *name;
  int score[4], handScore[4], leader;
  const char *cards[4];
} SCENARIOS[] = {
  { "sure_win", { 10, 95, 60, 60 }, { 0, 20, 3, 3 }, 0, { "2D 3D", "AD KD", "4D 5D", "6D 7D" } },
  { "sure_loss", { 95, 10, 20, 30 }, { 20, 0, 3, 3 }, 0, { "2D 3D", "AD KD", "4D 5D", "6D 7D" } },
  { "sure_human_moonshoot", { 20, 30, 40, 50 }, { 18, 0, 0, 0 }, 0, { "AH KH", "2H 3H", "4H 5H", "6H 7H" } },
  { "sure_computer_moonshoot", { 10, 20, 30, 40 }, { 0, 18, 0, 0 }, 1, { "2H 3H", "AH KH", "4H 5H", "6H 7H" } },
  { "sure_tie_win", { 50, 50, 80, 95 }, { 3, 3, 10, 10 }, 0, { "2D 3D", "AD KD", "4D 5D", "6D 7D" } },
};

JNIEXPORT jstring JNICALL Java_com_dorletec_hearts_HeartsJNI_loadDebugScenario(JNIEnv *env, jclass cls, jstring jname) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  int k = sizeof SCENARIOS / sizeof SCENARIOS[0];
  while (--k >= 0 && strcmp(name, SCENARIOS[k].name) != 0);
  (*env)->ReleaseStringUTFChars(env, jname, name);
  if (k < 0) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unknown scenario");
    return NULL;
  }
  memset(&g, 0, sizeof g);
  g.started = 1;
  g.endScore = 100;
  g.hand = 5;
  g.handsPlayed = 4;
  g.tricksPlayed = 11;
  g.heartsBroken = 1;
  g.leader = g.turn = SCENARIOS[k].leader;
  for (int s = 0; s < 4; s++) {
    g.score[s] = SCENARIOS[k].score[s];
    g.handScore[s] = SCENARIOS[k].handScore[s];
    g.trick[s] = -1;
    for (const char *p = SCENARIOS[k].cards[s]; *p; p += p[2] ? 3 : 2) g.has[s][parseCard(p)] = 1;
  }
  g.phase = PLAY;
  runComputers();
  return gameString(env);
}
