/*
 * Exercises the native engine through static HeartsJNI calls, which share one current game.
 * newGame, loadGame and loadDebugScenario set that game. inputTurn takes a JSON command (3001
 * pass, 3002 play, 3003 moon choice) and returns a stream of events with the resulting game.
 * position builds exact table states by writing a save line and loading it. Random whole games are
 * then replayed, event by event, in checkGame against a separate model of the rules.
 */
package com.dorletec.hearts;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the heartsjni engine, through HeartsJNI. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	/**
	 * A card is a rank character then a suit character, and T stands for ten.
	 */
	static final String RANKS = "23456789TJQKA", SUITS = "CDSH";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The card's index in the save format is suit index times 13 plus rank index, so "QS" is
	 * 2*13+10 = 36.
	 */
	static int id(String card) {
		return SUITS.indexOf(card.charAt(1)) * 13 + RANKS.indexOf(card.charAt(0));
	}

	/**
	 * The queen of spades counts 13 and each heart 1, giving 26 points in a hand.
	 */
	static int points(String card) {
		return card.equals("QS") ? 13 : card.charAt(1) == 'H' ? 1 : 0;
	}

	/**
	 * Loads a position in play through a saved game: each seat's cards, the cards on the table from
	 * the leader on, the tricks played and the points taken in this hand.
	 */
	JSONObject position(String[] hands, int leader, String table, int tricksPlayed, boolean heartsBroken,
			String handScores) throws Exception {
		// The table cards are listed from the leader onward.
		String[] onTable = table.isEmpty() ? new String[0] : table.split(" ");
		StringBuilder line = new StringBuilder("hearts 1 1 100 1");
		// Each seat gets 52 flags in id order, with 1 for each card that seat's hand string
		// contains.
		for (String hand : hands)
			for (int c = 0; c < 52; c++)
				line.append(hand.contains("" + RANKS.charAt(c % 13) + SUITS.charAt(c / 13)) ? " 1" : " 0");
		line.append(" 0 0 0 0 ").append(handScores);
		// A seat's place in the trick is its distance from the leader. With leader 1 and three
		// cards down, seats 1, 2 and 3 take places 0 to 2, and seat 0 has place 3, so it gets -1
		// for no card.
		for (int s = 0; s < 4; s++) {
			int i = (s - leader + 4) % 4;
			line.append(" ").append(i < onTable.length ? id(onTable[i]) : -1);
		}
		// The seat to play is the leader plus the cards down, mod 4; with leader 1 and three
		// cards, that is seat 0, the human.
		line.append(" " + leader + " " + (leader + onTable.length) % 4 + " " + onTable.length + " " + tricksPlayed + " "
				+ (heartsBroken ? 1 : 0) + " 0 0 0");
		File file = folder.newFile();
		Files.writeString(file.toPath(), line);
		HeartsJNI.loadGame(file.getPath());
		return new JSONObject(HeartsJNI.getGame(""));
	}

	static JSONObject input(String json) throws Exception {
		return new JSONObject(HeartsJNI.inputTurn(json));
	}

	static JSONObject play(String card) throws Exception {
		return input("{\"cmd\":3002,\"card\":\"" + card + "\"}");
	}

	/** The refusal's reason; the refusal leaves the game as it was. */
	static String refusal(JSONObject stream) throws Exception {
		// The state read after the refused input must equal the stream's game, so the stream
		// reports the game unchanged.
		String before = HeartsJNI.getGame("");
		assertEquals(1, stream.getJSONArray("events").length());
		JSONObject event = stream.getJSONArray("events").getJSONObject(0);
		assertEquals("error", event.getString("type"));
		assertEquals(before, stream.getJSONObject("game").toString());
		return event.getString("msg");
	}

	static JSONObject event(JSONObject stream, String type) throws Exception {
		for (int i = 0; i < stream.getJSONArray("events").length(); i++)
			if (stream.getJSONArray("events").getJSONObject(i).getString("type").equals(type))
				return stream.getJSONArray("events").getJSONObject(i);
		return null;
	}

	/** The human's legal cards where only the human's hand matters. */
	String legal(String hand, int leader, String table, int tricksPlayed, boolean heartsBroken) throws Exception {
		// The other hands are empty and all hand scores are zero, so only the human's cards decide
		// the legal list.
		return position(new String[] { hand, "", "", "" }, leader, table, tricksPlayed, heartsBroken, "0 0 0 0")
				.getJSONArray("legal").toString();
	}

	@Test
	public void playsFollowSuitHeartsBrokenAndFirstTrickRules() throws Exception {
		// Seat 1 led diamonds and seat 0 plays last, so holding 3D forces it; other cards are
		// refused with their reason.
		assertEquals("[\"3D\"]", legal("3D KS 4H", 1, "5D 9D 2D", 10, true));
		assertEquals("You must follow suit.", refusal(play("KS")));
		assertEquals("That card is not in your hand.", refusal(play("AS")));

		// With hearts unbroken, a lead must avoid hearts unless the hand has nothing else.
		assertEquals("[\"5C\"]", legal("5C 4H", 0, "", 11, false));
		assertEquals("Hearts have not been broken yet.", refusal(play("4H")));
		assertEquals("[\"4H\",\"6H\"]", legal("4H 6H", 0, "", 11, false));

		// The first trick must be led with 2C. A player void in clubs may not drop points on it
		// unless the hand holds only point cards.
		assertEquals("[\"2C\"]", legal("2C 5C 8D", 0, "", 0, false));
		assertEquals("The two of clubs leads the first trick.", refusal(play("5C")));
		assertEquals("[\"8D\"]", legal("8D QS 4H", 1, "2C 3C 4C", 0, false));
		assertEquals("No points may be played on the first trick.", refusal(play("QS")));
		assertEquals("[\"QS\",\"4H\"]", legal("QS 4H", 1, "2C 3C 4C", 0, false));
	}

	@Test
	public void inputOutOfTurnOrMalformedIsRefused() throws Exception {
		// An endScore given as the string "50" is still read as 50. A new game opens in the pass
		// phase, so a play is refused.
		JSONObject game = new JSONObject(HeartsJNI.newGame("{\"endScore\":\"50\"}"));
		assertEquals(50, game.getInt("endScore"));
		assertEquals("pass", game.getString("phase"));
		JSONArray cards = game.getJSONArray("cards");
		assertEquals("It is not your turn to play.", refusal(play(cards.getString(0))));
		String pass = "{\"cmd\":3001,\"cards\":[\"%s\",\"%s\"%s]}";
		String message = "Pass exactly three different cards from your hand.";
		// Two cards, or three with one repeated, both break the rule of exactly three different
		// cards.
		assertEquals(message, refusal(input(String.format(pass, cards.get(0), cards.get(1), ""))));
		assertEquals(message, refusal(input(String.format(pass, cards.get(0), cards.get(0), ",\"" + cards.get(1) + "\""))));
		assertEquals("There are no moon points to choose.", refusal(input("{\"cmd\":3003,\"add\":true}")));
		// Empty options give the default end score of 100.
		assertEquals(100, new JSONObject(HeartsJNI.newGame("{}")).getInt("endScore"));
	}

	@Test
	public void highestCardOfTheSuitLedTakesTheTrickAndTheHandIsScored() throws Exception {
		// Seats 1 to 3 played 5D, QS and AH, and the human's 9D is the highest diamond. It takes
		// 13+1 = 14 points, leaving 2S as the only card.
		position(new String[] { "9D 2S", "3C", "4C", "5C" }, 1, "5D QS AH", 11, true, "0 12 0 0");
		JSONObject stream = play("9D");
		assertEquals("{\"type\":\"trick\",\"seat\":0,\"points\":14}", event(stream, "trick").toString());
		assertEquals("[\"2S\"]", stream.getJSONObject("game").getJSONArray("legal").toString());

		stream = play("2S");
		// 2S wins the last trick with no points, so the hand scores are 14 for seat 0 and 12 for
		// seat 1. A new deal passes right and gives 13 cards.
		assertEquals("[14,12,0,0]", event(stream, "handOver").getJSONArray("scores").toString());
		assertEquals("right", event(stream, "deal").getString("pass"));
		assertEquals(13, stream.getJSONObject("game").getJSONArray("cards").length());
	}

	@Test
	public void theHumansMoonShotCanSubtractFromTheirOwnScore() throws Exception {
		HeartsJNI.loadDebugScenario("sure_human_moonshoot");
		play("KH");
		// AH ends the hand with the human holding all 26, and plays are refused while the moon
		// choice waits.
		assertEquals(0, event(play("AH"), "moon").getInt("seat"));
		assertEquals("It is not your turn to play.", refusal(play("2C")));
		JSONObject stream = input("{\"cmd\":3003,\"add\":false}");
		// Subtracting takes 26 off seat 0 alone, so the hand started from scores of 20, 30, 40 and
		// 50 and seat 0 ends at -6.
		assertEquals("[-6,30,40,50]", event(stream, "handOver").getJSONArray("scores").toString());
		assertTrue(HeartsJNI.gameIsRunning());
	}

	@Test
	public void aSavedGameLoadsBackAndABadFileIsRefused() throws Exception {
		HeartsJNI.newGame("{}");
		String saved = HeartsJNI.getGame("");
		File file = folder.newFile();
		HeartsJNI.saveGame(file.getPath());
		HeartsJNI.newGame("{}");
		HeartsJNI.loadGame(file.getPath());
		// A save and load round-trip restores an identical state.
		assertEquals(saved, HeartsJNI.getGame(""));

		// Both a truncated file and a missing file throw IOException and leave the current game
		// untouched.
		Files.writeString(file.toPath(), "hearts 1 0 100");
		for (String path : new String[] { file.getPath(), file.getPath() + ".missing" }) {
			try {
				HeartsJNI.loadGame(path);
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IOException);
			}
		}
		assertEquals(saved, HeartsJNI.getGame(""));
	}

	/**
	 * Whole games with random legal play: every card is played once a hand, in turn; a player who
	 * showed a void never plays that suit again; hearts lead unbroken only from a hand of hearts and
	 * points fall on the first trick only from a hand of points; the
	 * highest card of the suit led takes the trick; the points add up; the game ends at the end
	 * score with the lowest score winning, and its stats count the human's part.
	 */
	@Test
	public void computerPlayersKeepTheRulesOverWholeGames() throws Exception {
		// The fixed seed makes the twelve games repeat exactly on every run; an end score of 50
		// keeps them short.
		Random random = new Random(7);
		for (int n = 0; n < 12; n++) {
			JSONObject game = new JSONObject(HeartsJNI.newGame("{\"endScore\":50}"));
			List<JSONObject> events = new ArrayList<>();
			while (HeartsJNI.gameIsRunning()) {
				String phase = game.getString("phase");
				// A pass sends the cards at indexes 0, 5 and 12, three different cards of the
				// 13-card hand. A play takes a random legal card, and a moon choice is a random
				// add or subtract.
				JSONArray choices = game.getJSONArray(phase.equals("pass") ? "cards" : "legal");
				String card = phase.equals("moon") ? "" : choices.getString(random.nextInt(choices.length()));
				JSONObject stream = input(phase.equals("pass")
						? "{\"cmd\":3001,\"cards\":[\"" + choices.get(0) + "\",\"" + choices.get(5) + "\",\"" + choices.get(12) + "\"]}"
						: phase.equals("play") ? "{\"cmd\":3002,\"card\":\"" + card + "\"}"
						: "{\"cmd\":3003,\"add\":" + random.nextBoolean() + "}");
				assertNull(event(stream, "error"));
				for (int i = 0; i < stream.getJSONArray("events").length(); i++)
					events.add(stream.getJSONArray("events").getJSONObject(i));
				game = stream.getJSONObject("game");
			}
			checkGame(events);
		}
	}

	static void checkGame(List<JSONObject> events) throws Exception {
		// scores are running game totals; taken holds each seat's points in the current hand.
		int[] scores = new int[4], taken = new int[4];
		// next is the seat expected to play, and it moves to each trick's winner.
		int hands = 0, humanTricks = 0, tricks = 0, moonSeat = -1, next = 0;
		boolean broken = false;
		// void_[seat][suit] is set once a seat fails to follow that suit; it must never play that
		// suit again in the hand.
		boolean[][] void_ = new boolean[4][4];
		// Leading hearts while unbroken, or playing points on the first trick, shows a hand of
		// only hearts or only points, so every later card from that seat must fit.
		boolean[] onlyHearts = new boolean[4], onlyPoints = new boolean[4];
		Set<String> played = new HashSet<>();
		List<String> trick = new ArrayList<>();
		for (JSONObject e : events) {
			switch (e.getString("type")) {
				case "play": {
					int seat = e.getInt("seat");
					String card = e.getString("card");
					int suit = SUITS.indexOf(card.charAt(1));
					// add returns false for a card already played this hand.
					assertTrue(played.add(card));
					assertFalse(void_[seat][suit] || (onlyHearts[seat] && suit != 3) || (onlyPoints[seat] && points(card) == 0));
					// The first lead of a hand is not checked against next, because the holder of
					// 2C leads it.
					if (tricks > 0 || !trick.isEmpty())
						assertEquals(next, seat);
					onlyPoints[seat] |= tricks == 0 && points(card) > 0;
					if (trick.isEmpty()) {
						assertTrue(tricks > 0 || card.equals("2C"));
						onlyHearts[seat] |= suit == 3 && !broken;
					} else {
						void_[seat][SUITS.indexOf(trick.get(0).charAt(1))] |= card.charAt(1) != trick.get(0).charAt(1);
					}
					broken |= suit == 3;
					next = (seat + 1) % 4;
					trick.add(card);
					break;
				}
				case "trick": {
					// After four plays next has moved round to the leader again, so the leader is
					// next minus the trick size. The winner is the highest rank of the suit led.
					int winner = 0, points = 0, leader = (next + 4 - trick.size()) % 4;
					for (int i = 0; i < 4; i++) {
						String card = trick.get(i);
						points += points(card);
						if (card.charAt(1) == trick.get(0).charAt(1) && RANKS.indexOf(card.charAt(0)) > RANKS.indexOf(trick.get(winner).charAt(0)))
							winner = i;
					}
					int seat = (leader + winner) % 4;
					assertEquals(seat, e.getInt("seat"));
					assertEquals(points, e.getInt("points"));
					taken[seat] += points;
					humanTricks += seat == 0 ? 1 : 0;
					tricks++;
					next = seat;
					trick.clear();
					break;
				}
				case "moon":
					moonSeat = e.getInt("seat");
					// A moon is only valid for a seat that took all 26 points.
					assertEquals(26, taken[moonSeat]);
					break;
				case "handOver": {
					assertEquals(52, played.size());
					JSONArray handScores = e.getJSONArray("handScores");
					for (int s = 0; s < 4; s++) {
						// Without a moon the hand scores are the points taken. A computer moon
						// gives it 0 and the others 26, while the human's choice is checked at the
						// line below.
						int expected = moonSeat < 0 ? taken[s] : moonSeat > 0 ? (s == moonSeat ? 0 : 26) : handScores.getInt(s);
						assertEquals(expected, handScores.getInt(s));
						scores[s] += expected;
						assertEquals(scores[s], e.getJSONArray("scores").getInt(s));
					}
					if (moonSeat == 0)
						assertTrue(handScores.toString().equals("[-26,0,0,0]") || handScores.toString().equals("[0,26,26,26]"));
					hands++;
					break;
				}
				case "deal":
					// A new deal may only come while every score is below the end score of 50.
					assertTrue(scores[0] < 50 && scores[1] < 50 && scores[2] < 50 && scores[3] < 50);
					played.clear();
					taken = new int[4];
					void_ = new boolean[4][4];
					onlyHearts = new boolean[4];
					onlyPoints = new boolean[4];
					broken = false;
					tricks = 0;
					moonSeat = -1;
					break;
				case "gameOver": {
					// The game ends once someone reaches 50. The human wins whenever their score
					// is lowest, ties included, and the stats must count the hands, the human's
					// tricks and score, and the win.
					int low = Math.min(Math.min(scores[0], scores[1]), Math.min(scores[2], scores[3]));
					int high = Math.max(Math.max(scores[0], scores[1]), Math.max(scores[2], scores[3]));
					assertTrue(high >= 50);
					assertEquals(scores[0] == low, e.getBoolean("won"));
					JSONObject stats = e.getJSONObject("stats");
					assertEquals(hands, stats.getInt("handsPlayed"));
					assertEquals(humanTricks, stats.getInt("tricksTaken"));
					assertEquals(scores[0], stats.getInt("score"));
					assertEquals(scores[0] == low ? 1 : 0, stats.getInt("gamesWon"));
					break;
				}
			}
		}
		// Each random game must end with a gameOver event.
		assertEquals("gameOver", events.get(events.size() - 1).getString("type"));
	}
}
