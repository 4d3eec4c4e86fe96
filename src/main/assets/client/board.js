// The Hearts board. BoardActivity calls the global functions below; the page answers through
// androidApp.androidConnectJSON. Game and stream formats: src/main/jni/hearts.c.

var NAMES = ["You", "West", "North", "East"];
var deckPath = "210h/transparent_decks/scanned/", backPath = "backs/blue.png";
var view = null;      // what the board shows: the game, changed event by event while a stream plays
var selected = [];    // cards chosen for passing
var busy = false;     // an input is with the engine, or a stream is playing

var App = {
  initialize: function (platform) {
    App.platform = platform;
  },
  send: function (message) {
    androidApp.androidConnectJSON(JSON.stringify(message));
  }
};

function $(id) {
  return document.getElementById(id);
}

function cardImage(card) {
  return deckPath + card + ".png";
}

function setBackgrounds(list) {
  var names = list ? list.split(",") : [];
  document.body.style.backgroundImage = names.length
    ? "url('backgrounds/" + names[Math.floor(Math.random() * names.length)] + "')" : "";
}

function setDeck(path, preload, back) {
  deckPath = path;
  backPath = back;
  var images = [back];
  "CDSH".split("").forEach(function (suit) {
    "23456789TJQKA".split("").forEach(function (rank) {
      images.push(cardImage(rank + suit));
    });
  });
  if (preload === "preloadimages")
    images.forEach(function (src) { new Image().src = src; });
  if (view) render();
}

function waitForNewGameClick() {
  $("newGame").hidden = false;
}

function sound(name) {
  App.send({ cmd: "playSound", sound: name });
}

function startGame(game) {
  showGame(JSON.parse(game));
}

function resumeGame(game) {
  showGame(JSON.parse(game));
  if (view.phase === "moon")
    App.send({ cmd: "chooseMoonPoints" });
}

function showGame(game) {
  $("newGame").hidden = true;
  $("panel").hidden = true;
  view = game;
  selected = [];
  busy = false;
  render();
}

function render() {
  for (var s = 1; s < 4; s++) {
    var player = view.players[s], backs = "";
    for (var i = 0; i < player.cards; i++)
      backs += "<img src='" + backPath + "' alt=''>";
    $("seat" + s).querySelector(".backs").innerHTML = backs;
    $("seat" + s).querySelector(".name").textContent = label(s);
  }
  $("name0").textContent = label(0);
  for (s = 0; s < 4; s++)
    $("played" + s).style.visibility = "hidden";
  view.trick.forEach(function (play) {
    $("played" + play.seat).src = cardImage(play.card);
    $("played" + play.seat).style.visibility = "visible";
  });

  var hand = $("hand");
  hand.innerHTML = "";
  view.cards.forEach(function (card) {
    var img = document.createElement("img");
    img.src = cardImage(card);
    img.alt = card;
    if (!busy && view.phase === "pass" && selected.indexOf(card) >= 0) img.className = "selected";
    if (!busy && view.phase === "play")
      img.className = view.legal.indexOf(card) >= 0 ? "playable" : "unplayable";
    img.onclick = function () { cardClicked(card); };
    hand.appendChild(img);
  });
  $("pass").hidden = busy || view.phase !== "pass";
  $("pass").disabled = selected.length !== 3;
  if (!busy) status(prompt());
}

function label(seat) {
  var player = view.players[seat];
  return NAMES[seat] + ": " + player.score + " (hand " + player.handScore + ")";
}

function prompt() {
  if (view.phase === "pass") return "Hand " + view.hand + ": choose three cards to pass " + view.pass + ".";
  if (view.phase === "play") return "Your turn." + (view.heartsBroken ? " Hearts are broken." : "");
  if (view.phase === "moon") return "You shot the moon!";
  return "Game over.";
}

function status(text) {
  $("status").textContent = text;
}

function cardClicked(card) {
  if (busy) return;
  if (view.phase === "pass") {
    var at = selected.indexOf(card);
    if (at >= 0) selected.splice(at, 1);
    else if (selected.length < 3) selected.push(card);
    render();
  } else if (view.phase === "play") {
    busy = true;
    App.send({ cmd: "playCard", data: JSON.stringify({ cmd: 3002, card: card }) });
  }
}

function passClicked() {
  if (busy || selected.length !== 3) return;
  busy = true;
  App.send({ cmd: "pass3", data: JSON.stringify({ cmd: 3001, cards: selected }) });
}

// Plays the engine's events one by one, then shows the game and waits for the human. A game
// handed to the page meanwhile (startGame, resumeGame) replaces the view and ends the stream.
function checkCommandStream(text) {
  var stream = JSON.parse(text), i = 0, shown = view;
  busy = true;
  render();
  (function step() {
    if (view !== shown) return;
    if (i < stream.events.length) {
      setTimeout(step, showEvent(stream.events[i++]));
      return;
    }
    var keepPanel = !$("panel").hidden;
    view = stream.game;
    selected = [];
    busy = false;
    render();
    $("panel").hidden = !keepPanel;
    if (stream.next === "moon")
      App.send({ cmd: "chooseMoonPoints" });
  })();
}

// Shows one event; returns how long to wait before the next.
function showEvent(e) {
  if (e.type === "error") {
    App.send({ cmd: "alert", msg: e.msg });
    return 0;
  }
  if (e.type === "pass") {
    view.cards = view.cards.filter(function (card) { return e.cards.indexOf(card) < 0; });
    render();
    status("You passed " + e.cards.join(" ") + " " + e.dir + ".");
    return 700;
  }
  if (e.type === "receive") {
    view.cards = view.cards.concat(e.cards);
    render();
    status("You received " + e.cards.join(" ") + ".");
    return 1200;
  }
  if (e.type === "play") {
    if (e.card.charAt(1) === "H" && !view.heartsBroken) {
      view.heartsBroken = true;
      sound("heartsBroken");
    } else {
      sound("cardPlayed");
    }
    view.trick.push({ seat: e.seat, card: e.card });
    view.players[e.seat].cards--;
    if (e.seat === 0)
      view.cards = view.cards.filter(function (card) { return card !== e.card; });
    render();
    status(NAMES[e.seat] + " played " + e.card + ".");
    return 500;
  }
  if (e.type === "trick") {
    view.players[e.seat].handScore += e.points;
    render();
    view.trick = [];
    status(NAMES[e.seat] + " took the trick" + (e.points ? ", " + e.points + (e.points > 1 ? " points." : " point.") : "."));
    sound("trickTaken");
    return 1000;
  }
  if (e.type === "moon") {
    status(NAMES[e.seat] + " shot the moon!");
    return 1500;
  }
  if (e.type === "handOver") {
    var text = "Hand over\n";
    for (var s = 0; s < 4; s++) {
      view.players[s].score = e.scores[s];
      text += NAMES[s] + ": " + (e.handScores[s] >= 0 ? "+" : "") + e.handScores[s] + " = " + e.scores[s] + "\n";
    }
    panel(text, false);
    render();
    return 2500;
  }
  if (e.type === "gameOver") {
    panel((e.won ? "You won!" : "You lost.") + "\nFinal scores\n" + NAMES.map(function (name, s) {
      return name + ": " + e.scores[s];
    }).join("\n"), true);
    status("Game over.");
    sound("gameOver");
    App.send({ cmd: "stats", stats: JSON.stringify(e.stats) });
    waitForNewGameClick();
    return 0;
  }
  if (e.type === "deal") {
    $("panel").hidden = true;
    view.hand = e.hand;
    view.pass = e.pass;
    view.cards = e.cards;
    view.trick = [];
    view.heartsBroken = false;
    view.players.forEach(function (player) { player.cards = 13; player.handScore = 0; });
    render();
    status("Hand " + e.hand + " dealt.");
    return 1200;
  }
  return 0;
}

function panel(text, over) {
  $("panelText").textContent = text;
  $("playAgain").hidden = !over;
  $("panel").hidden = false;
  $("newGame").hidden = true;
}

window.onload = function () {
  $("pass").onclick = passClicked;
  $("newGame").onclick = function () {
    $("newGame").hidden = true;
    App.send({ cmd: "promptForNewGame" });
  };
  $("playAgain").onclick = function () {
    $("panel").hidden = true;
    App.send({ cmd: "startNewGame" });
  };
};

// Shown again after being hidden: ask for the engine's current game.
document.addEventListener("visibilitychange", function () {
  if (!document.hidden && view && view.phase !== "over")
    App.send({ cmd: "resumeGame" });
});
