#!/usr/bin/env python3
"""Writes the string tables src/main/resources/{en,fr,it,de,es}.bin.

Each file is exactly 174 strings in DataOutputStream.writeUTF format (u16 big-endian byte
length + modified UTF-8), read back by GameScreen.loadStrings. One row per index; a row is
either a single string (same in every language) or a tuple (en, fr, it, de, es).
'%' is a formatString placeholder, '|' a line break (long texts only).
"""
import os
import struct

LANGS = ("en", "fr", "it", "de", "es")
E = ""  # unused / blank entry

T = [
    # 0-9
    "Golf",
    "Golf",
    "English", "Français", "Italiano", "Deutsch", "Español",
    ("Loading", "Chargement", "Caricamento", "Laden", "Cargando"),
    E,
    ("Select", "Choisir", "Scegli", "Wählen", "Elegir"),
    # 10-19
    E,
    ("Continue", "Continuer", "Continua", "Weiter", "Continuar"),
    ("Back", "Retour", "Indietro", "Zurück", "Atrás"),
    ("Menu", "Menu", "Menu", "Menü", "Menú"),
    E,
    ("Exit", "Quitter", "Esci", "Beenden", "Salir"),
    ("Yes", "Oui", "Sì", "Ja", "Sí"),
    ("No", "Non", "No", "Nein", "No"),
    ("Play", "Jouer", "Gioca", "Spielen", "Jugar"),
    ("Done", "OK", "Fatto", "Fertig", "Hecho"),
    # 20-29
    ("Aim", "Viser", "Mira", "Zielen", "Apuntar"),
    ("Continue Round", "Reprendre la partie", "Riprendi partita", "Runde fortsetzen", "Continuar ronda"),
    ("Quick Play", "Partie rapide", "Partita rapida", "Schnelles Spiel", "Partida rápida"),
    ("Tournament", "Tournoi", "Torneo", "Turnier", "Torneo"),
    ("Golfer", "Golfeur", "Golfista", "Golfer", "Golfista"),
    ("Course", "Parcours", "Percorso", "Platz", "Campo"),
    ("Difficulty", "Difficulté", "Difficoltà", "Schwierigkeit", "Dificultad"),
    ("Holes", "Trous", "Buche", "Löcher", "Hoyos"),
    E,
    ("Challenges", "Défis", "Sfide", "Herausforderungen", "Desafíos"),
    # 30-39
    ("Stroke Play", "Partie par coups", "Gioco a colpi", "Zählspiel", "Juego por golpes"),
    ("My Golfer", "Mon golfeur", "Il mio golfista", "Mein Golfer", "Mi golfista"),
    ("Skin", "Peau", "Pelle", "Haut", "Piel"),
    ("Shirt", "Chemise", "Maglia", "Hemd", "Camisa"),
    ("Trousers", "Pantalon", "Pantaloni", "Hose", "Pantalón"),
    ("Options", "Options", "Opzioni", "Optionen", "Opciones"),
    ("Help", "Aide", "Aiuto", "Hilfe", "Ayuda"),
    ("Controls", "Commandes", "Comandi", "Steuerung", "Controles"),
    ("Putting", "Putting", "Putt", "Putten", "Putt"),
    ("Swing", "Swing", "Swing", "Schwung", "Swing"),
    # 40-49
    ("Game Modes", "Modes de jeu", "Modalità di gioco", "Spielmodi", "Modos de juego"),
    ("Scoring", "Score", "Punteggio", "Wertung", "Puntuación"),
    ("Quit Round", "Abandonner la partie", "Abbandona partita", "Runde beenden", "Abandonar ronda"),
    ("Exit Game", "Quitter le jeu", "Esci dal gioco", "Spiel beenden", "Salir del juego"),
    ("Sound", "Son", "Audio", "Ton", "Sonido"),
    ("Vibration", "Vibration", "Vibrazione", "Vibration", "Vibración"),
    ("Language", "Langue", "Lingua", "Sprache", "Idioma"),
    ("Reset Stats", "Effacer les stats", "Azzera statistiche", "Statistik löschen", "Borrar estadísticas"),
    ("Statistics", "Statistiques", "Statistiche", "Statistik", "Estadísticas"),
    ("About", "À propos", "Informazioni", "Info", "Acerca de"),
    # 50-59
    ("Paused", "Pause", "Pausa", "Pause", "Pausa"),
    ("Resume", "Reprendre", "Riprendi", "Fortsetzen", "Reanudar"),
    E,
    E,
    ("More Games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "Más juegos"),
    ("Buy Now", "Acheter", "Acquista", "Jetzt kaufen", "Comprar"),
    ("More Puzzle Games", "Plus de jeux de réflexion", "Altri giochi rompicapo", "Mehr Denkspiele",
     "Más juegos de puzle"),
    ("More Board Games", "Plus de jeux de plateau", "Altri giochi da tavolo", "Mehr Brettspiele",
     "Más juegos de mesa"),
    ("More Racing Games", "Plus de jeux de course", "Altri giochi di corse", "Mehr Rennspiele",
     "Más juegos de carreras"),
    ("Subscription", "Abonnement", "Abbonamento", "Abonnement", "Suscripción"),
    # 60-69
    E,
    ("Leave the game and open the browser?", "Quitter le jeu et ouvrir le navigateur ?",
     "Uscire dal gioco e aprire il browser?", "Spiel verlassen und Browser öffnen?",
     "¿Salir del juego y abrir el navegador?"),
    ("A falling-block puzzle game.", "Un jeu de réflexion avec des blocs qui tombent.",
     "Un rompicapo con blocchi che cadono.", "Ein Denkspiel mit fallenden Blöcken.",
     "Un juego de puzle con bloques que caen."),
    ("A property board game.", "Un jeu de plateau immobilier.", "Un gioco da tavolo immobiliare.",
     "Ein Brettspiel um Immobilien.", "Un juego de mesa inmobiliario."),
    ("A street racing game.", "Un jeu de course urbaine.", "Un gioco di corse su strada.",
     "Ein Straßenrennspiel.", "Un juego de carreras callejeras."),
    ("Golf|Version %", "Golf|Version %", "Golf|Versione %", "Golf|Version %", "Golf|Versión %"),
    ("Left/Right or 4/6: aim. Up/Down or 2/8: choose a club. Hold 5 to swing and release it to hit. "
     "Right soft key: overhead aim view. While the ball flies, the arrows add spin and 0 clears it. "
     "Left soft key: pause menu.",
     "Gauche/Droite ou 4/6 : viser. Haut/Bas ou 2/8 : choisir le club. Maintenez 5 pour armer le swing "
     "et relâchez pour frapper. Touche droite : vue de visée aérienne. Pendant le vol, les flèches "
     "donnent de l'effet, 0 l'annule. Touche gauche : menu pause.",
     "Sinistra/Destra o 4/6: mira. Su/Giù o 2/8: scegli il bastone. Tieni premuto 5 per caricare lo "
     "swing e rilascialo per colpire. Tasto destro: mira dall'alto. Durante il volo le frecce danno "
     "effetto alla palla, 0 lo annulla. Tasto sinistro: menu di pausa.",
     "Links/Rechts oder 4/6: zielen. Hoch/Runter oder 2/8: Schläger wählen. 5 halten zum Ausholen, "
     "loslassen zum Schlagen. Rechte Softtaste: Zielen von oben. Im Flug geben die Pfeiltasten dem "
     "Ball Spin, 0 hebt ihn auf. Linke Softtaste: Pausenmenü.",
     "Izquierda/Derecha o 4/6: apuntar. Arriba/Abajo o 2/8: elegir palo. Mantén 5 para armar el swing "
     "y suéltalo para golpear. Tecla derecha: vista aérea para apuntar. Con la bola en el aire, las "
     "flechas dan efecto y 0 lo anula. Tecla izquierda: menú de pausa."),
    ("On the green, Left/Right aim the putt and Up/Down set its length. The moving dots on the grid "
     "show the slope: aim to the high side of the hole to allow for the break. Hold 5 and release at "
     "the mark; going past it hits the ball too hard.",
     "Sur le green, Gauche/Droite orientent le putt et Haut/Bas règlent sa longueur. Les points mobiles "
     "de la grille montrent la pente : visez du côté haut du trou pour compenser. Maintenez 5 et "
     "relâchez au repère ; au-delà, la balle part trop fort.",
     "Sul green, Sinistra/Destra orientano il putt e Su/Giù ne regolano la lunghezza. I punti in "
     "movimento sulla griglia mostrano la pendenza: mira sul lato alto della buca per compensare. "
     "Tieni premuto 5 e rilascia al segno; oltre il segno la palla parte troppo forte.",
     "Auf dem Grün zielst du mit Links/Rechts und stellst mit Hoch/Runter die Länge ein. Die wandernden "
     "Punkte im Gitter zeigen das Gefälle: ziele zur höheren Seite des Lochs. 5 halten und an der "
     "Markierung loslassen; darüber wird der Putt zu fest.",
     "En el green, Izquierda/Derecha orientan el putt y Arriba/Abajo fijan su longitud. Los puntos "
     "móviles de la cuadrícula muestran la pendiente: apunta al lado alto del hoyo. Mantén 5 y suelta "
     "en la marca; si te pasas, la bola sale demasiado fuerte."),
    ("Hold 5 and the swing meter fills up. Release it to hit: the fuller the meter, the longer the shot. "
     "For full power, release as soon as the meter is full; holding it there too long weakens the shot. "
     "Wind and the ball's lie also change the flight.",
     "Maintenez 5 : la jauge de swing se remplit. Relâchez pour frapper : plus la jauge est pleine, plus "
     "le coup est long. Pour la pleine puissance, relâchez dès que la jauge est pleine ; trop attendre "
     "affaiblit le coup. Le vent et la position de la balle influent sur le vol.",
     "Tieni premuto 5 e l'indicatore dello swing si riempie. Rilascia per colpire: più è pieno, più "
     "lungo è il colpo. Per la massima potenza rilascia appena è pieno; se aspetti troppo il colpo si "
     "indebolisce. Vento e posizione della palla influiscono sul volo.",
     "Halte 5 und die Schwunganzeige füllt sich. Lass los zum Schlagen: je voller die Anzeige, desto "
     "weiter der Schlag. Für volle Kraft lass los, sobald sie voll ist; zu langes Halten schwächt den "
     "Schlag. Wind und Lage des Balls beeinflussen den Flug.",
     "Mantén 5 y el medidor de swing se llena. Suelta para golpear: cuanto más lleno, más largo el "
     "golpe. Para la máxima potencia, suelta en cuanto esté lleno; si esperas demasiado, el golpe "
     "pierde fuerza. El viento y la posición de la bola afectan al vuelo."),
    ("Quick Play: start a round at once. Tournament: play against 4 computer golfers; the lowest total "
     "wins. Stroke Play: choose golfer, course, difficulty and holes for a solo round. Challenges: reach "
     "a goal on a single hole within a set number of shots.",
     "Partie rapide : une partie immédiate. Tournoi : affrontez 4 golfeurs contrôlés par l'ordinateur ; "
     "le plus petit total gagne. Partie par coups : choisissez golfeur, parcours, difficulté et trous "
     "pour jouer en solo. Défis : atteignez un objectif sur un trou en un nombre de coups limité.",
     "Partita rapida: si gioca subito. Torneo: sfida 4 golfisti controllati dal computer; vince il "
     "totale più basso. Gioco a colpi: scegli golfista, percorso, difficoltà e buche per un giro in "
     "solitario. Sfide: raggiungi un obiettivo su una buca con un numero limitato di colpi.",
     "Schnelles Spiel: sofort eine Runde spielen. Turnier: gegen 4 Computergolfer; das niedrigste "
     "Gesamtergebnis gewinnt. Zählspiel: Golfer, Platz, Schwierigkeit und Löcher für eine Solorunde "
     "wählen. Herausforderungen: ein Ziel an einem Loch mit begrenzten Schlägen erreichen.",
     "Partida rápida: juega una ronda al instante. Torneo: compite contra 4 golfistas controlados por el "
     "ordenador; gana el total más bajo. Juego por golpes: elige golfista, campo, dificultad y hoyos "
     "para jugar solo. Desafíos: cumple un objetivo en un hoyo con un número limitado de golpes."),
    # 70-79
    ("Each hole has a par. Your score is your strokes against par: Birdie is 1 under, Eagle 2 under, "
     "Albatross 3 under; Bogey is 1 over, Double Bogey 2 over. A Hole in One is holed from the tee. "
     "Out of bounds or water adds a penalty stroke. A hole ends after 12 strokes. The lowest score wins.",
     "Chaque trou a un par. Votre score compte vos coups par rapport au par : Birdie 1 sous le par, "
     "Eagle 2 sous, Albatros 3 sous ; Bogey 1 au-dessus, Double bogey 2 au-dessus. Un Trou en un se "
     "joue depuis le départ. Hors limites ou eau : un coup de pénalité. Un trou s'arrête après 12 "
     "coups. Le plus petit score gagne.",
     "Ogni buca ha un par. Il punteggio conta i colpi rispetto al par: Birdie 1 sotto, Eagle 2 sotto, "
     "Albatross 3 sotto; Bogey 1 sopra, Doppio bogey 2 sopra. La Buca in uno si fa dal tee. Fuori "
     "limite o acqua: un colpo di penalità. La buca finisce dopo 12 colpi. Vince il punteggio più basso.",
     "Jedes Loch hat ein Par. Gezählt werden deine Schläge im Vergleich zum Par: Birdie 1 unter, Eagle "
     "2 unter, Albatros 3 unter; Bogey 1 über, Doppel-Bogey 2 über. Ein Hole-in-One wird vom Abschlag "
     "eingelocht. Aus oder Wasser kostet einen Strafschlag. Nach 12 Schlägen endet das Loch. Das "
     "niedrigste Ergebnis gewinnt.",
     "Cada hoyo tiene un par. Tu resultado son tus golpes respecto al par: Birdie 1 bajo par, Eagle 2 "
     "bajo, Albatros 3 bajo; Bogey 1 sobre par, Doble bogey 2 sobre. Un Hoyo en uno se emboca desde el "
     "tee. Fuera de límites o agua: un golpe de penalización. El hoyo termina tras 12 golpes. Gana el "
     "resultado más bajo."),
    ("Quit the game?", "Quitter le jeu ?", "Uscire dal gioco?", "Spiel beenden?", "¿Salir del juego?"),
    ("Return to the main menu?", "Revenir au menu principal ?", "Tornare al menu principale?",
     "Zurück zum Hauptmenü?", "¿Volver al menú principal?"),
    ("Reset all statistics?", "Effacer toutes les statistiques ?", "Azzerare tutte le statistiche?",
     "Alle Statistiken löschen?", "¿Borrar todas las estadísticas?"),
    E,
    ("Enable sound?", "Activer le son ?", "Attivare l'audio?", "Ton einschalten?", "¿Activar el sonido?"),
    ("More games are not available now.", "Les autres jeux ne sont pas disponibles pour le moment.",
     "Altri giochi non disponibili al momento.", "Weitere Spiele sind derzeit nicht verfügbar.",
     "No hay más juegos disponibles en este momento."),
    # 77-93: statistics labels, the value is appended
    ("Holes played: ", "Trous joués : ", "Buche giocate: ", "Gespielte Löcher: ", "Hoyos jugados: "),
    ("18-hole rounds: ", "Parcours 18 trous : ", "Giri da 18 buche: ", "18-Loch-Runden: ",
     "Rondas de 18 hoyos: "),
    ("Best 18-hole score: ", "Meilleur score 18 trous : ", "Miglior giro 18 buche: ",
     "Bestes 18-Loch-Ergebnis: ", "Mejor ronda de 18: "),
    # 80-89
    ("Average 18-hole score: ", "Score moyen 18 trous : ", "Media giro 18 buche: ", "Schnitt 18 Loch: ",
     "Media en 18 hoyos: "),
    ("9-hole rounds: ", "Parcours 9 trous : ", "Giri da 9 buche: ", "9-Loch-Runden: ", "Rondas de 9 hoyos: "),
    ("Best 9-hole score: ", "Meilleur score 9 trous : ", "Miglior giro 9 buche: ", "Bestes 9-Loch-Ergebnis: ",
     "Mejor ronda de 9: "),
    ("Average 9-hole score: ", "Score moyen 9 trous : ", "Media giro 9 buche: ", "Schnitt 9 Loch: ",
     "Media en 9 hoyos: "),
    ("Longest drive: ", "Plus long drive : ", "Drive più lungo: ", "Längster Drive: ", "Drive más largo: "),
    ("Fairways hit: ", "Fairways touchés : ", "Fairway presi: ", "Fairways getroffen: ", "Calles acertadas: "),
    ("Longest putt: ", "Plus long putt : ", "Putt più lungo: ", "Längster Putt: ", "Putt más largo: "),
    ("Putts holed: ", "Putts réussis : ", "Putt imbucati: ", "Putts eingelocht: ", "Putts embocados: "),
    ("Birdies: ", "Birdies : ", "Birdie: ", "Birdies: ", "Birdies: "),
    ("Eagles: ", "Eagles : ", "Eagle: ", "Eagles: ", "Eagles: "),
    # 90-93
    ("Albatrosses: ", "Albatros : ", "Albatross: ", "Albatrosse: ", "Albatros: "),
    ("Holes in one: ", "Trous en un : ", "Buche in uno: ", "Hole-in-One: ", "Hoyos en uno: "),
    ("Tournaments played: ", "Tournois joués : ", "Tornei giocati: ", "Gespielte Turniere: ",
     "Torneos jugados: "),
    ("Tournament wins: ", "Tournois gagnés : ", "Tornei vinti: ", "Turniersiege: ", "Torneos ganados: "),
    # 94-99
    ("Out of bounds!|Penalty stroke.|Shot %", "Hors limites !|Coup de pénalité.|Coup %",
     "Fuori limite!|Colpo di penalità.|Colpo %", "Aus!|Strafschlag.|Schlag %",
     "¡Fuera de límites!|Golpe de penalización.|Golpe %"),
    ("Water hazard!|Penalty stroke.|Shot %", "Obstacle d'eau !|Coup de pénalité.|Coup %",
     "Ostacolo d'acqua!|Colpo di penalità.|Colpo %", "Wasserhindernis!|Strafschlag.|Schlag %",
     "¡Obstáculo de agua!|Golpe de penalización.|Golpe %"),
    ("Hole %  Par %|% to the pin|Shot %", "Trou %  Par %|% du drapeau|Coup %",
     "Buca %  Par %|% dalla bandiera|Colpo %", "Loch %  Par %|% bis zur Fahne|Schlag %",
     "Hoyo %  Par %|% a la bandera|Golpe %"),
    E,  # 97: prefix before the result, the code appends to it
    ("Out of strokes!", "Plus de coups !", "Colpi esauriti!", "Keine Schläge mehr!", "¡Sin golpes!"),
    ("Challenge complete!", "Défi réussi !", "Sfida superata!", "Herausforderung geschafft!",
     "¡Desafío superado!"),
    # 100-109
    ("Challenge failed!", "Défi échoué !", "Sfida fallita!", "Herausforderung verfehlt!", "¡Desafío fallido!"),
    E,
    E,
    ("Easy", "Facile", "Facile", "Leicht", "Fácil"),
    ("Medium", "Moyen", "Medio", "Mittel", "Medio"),
    ("Hard", "Difficile", "Difficile", "Schwer", "Difícil"),
    ("18 Holes", "18 trous", "18 buche", "18 Löcher", "18 hoyos"),
    ("Front 9", "9 premiers", "Prime 9", "Erste 9", "Primeros 9"),
    ("Back 9", "9 derniers", "Ultime 9", "Letzte 9", "Últimos 9"),
    ("Hole ", "Trou ", "Buca ", "Loch ", "Hoyo "),
    # 110-113: units, appended to numbers
    "mph", "yd", "ft", "in",
    # 114-127: clubs 0-13
    "Driver",
    ("3 Wood", "Bois 3", "Legno 3", "Holz 3", "Madera 3"),
    ("5 Wood", "Bois 5", "Legno 5", "Holz 5", "Madera 5"),
] + [("%d Iron" % n, "Fer %d" % n, "Ferro %d" % n, "Eisen %d" % n, "Hierro %d" % n) for n in range(3, 10)] + [
    ("P Wedge", "Wedge P", "Wedge P", "P-Wedge", "Wedge P"),
    ("S Wedge", "Wedge S", "Wedge S", "S-Wedge", "Wedge S"),
    ("L Wedge", "Wedge L", "Wedge L", "L-Wedge", "Wedge L"),
    "Putter",
    # 128-132: courses bay, wen, peb, and, saw (invented names)
    "Coral Bay Links", "Westwind Hills", "Stonebrook Park", "Highland Glen", "Sunset Marsh",
    # 133-142: results
    ("Hole in One", "Trou en un", "Buca in uno", "Hole-in-One", "Hoyo en uno"),
    ("Albatross", "Albatros", "Albatross", "Albatros", "Albatros"),
    "Eagle",
    "Birdie",
    "Par",
    "Bogey",
    ("Double Bogey", "Double bogey", "Doppio bogey", "Doppel-Bogey", "Doble bogey"),
    ("Triple Bogey", "Triple bogey", "Triplo bogey", "Triple-Bogey", "Triple bogey"),
    ("% Over Par", "% au-dessus du par", "% sopra il par", "% über Par", "% sobre par"),
    "Par %",
    # 143-145: results header (143 in a 36 px column)
    ("Name", "Nom", "Nome", "Name", "Jug."),
    ("Pos", "Pos.", "Pos.", "Pl.", "Pos."),
    ("Score", "Score", "Punti", "Ergebnis", "Golpes"),
    # 146-149: computer golfers (36 px column)
    "Rex", "Milo", "Nina", "Ivo",
    # 150-153
    ("You won the tournament!", "Vous avez gagné le tournoi !", "Hai vinto il torneo!",
     "Du hast das Turnier gewonnen!", "¡Has ganado el torneo!"),
    ("Better luck next time!", "Vous ferez mieux la prochaine fois !", "Andrà meglio la prossima volta!",
     "Nächstes Mal klappt es!", "¡Más suerte la próxima vez!"),
    E,
    ("Difficulty affects the whole round. Easy: light wind, gentle greens and weak opponents. Medium: "
     "more wind and slope, steady opponents. Hard: strong wind, steep greens and opponents who score "
     "well. Each level plays from its own tees.",
     "La difficulté change toute la partie. Facile : vent léger, greens doux et adversaires faibles. "
     "Moyen : plus de vent et de pente, adversaires réguliers. Difficile : vent fort, greens pentus et "
     "adversaires redoutables. Chaque niveau a ses propres départs.",
     "La difficoltà cambia tutto il giro. Facile: vento leggero, green dolci e avversari deboli. Medio: "
     "più vento e pendenza, avversari costanti. Difficile: vento forte, green ripidi e avversari "
     "temibili. Ogni livello ha i suoi tee di partenza.",
     "Die Schwierigkeit beeinflusst die ganze Runde. Leicht: wenig Wind, flache Grüns und schwache "
     "Gegner. Mittel: mehr Wind und Gefälle, solide Gegner. Schwer: starker Wind, steile Grüns und "
     "starke Gegner. Jede Stufe spielt von eigenen Abschlägen.",
     "La dificultad afecta a toda la ronda. Fácil: poco viento, greens suaves y rivales flojos. Medio: "
     "más viento y pendiente, rivales regulares. Difícil: viento fuerte, greens empinados y rivales muy "
     "buenos. Cada nivel juega desde sus propias salidas."),
    # 154-156: challenge types, " N" is appended
    ("Green Challenge", "Défi green", "Sfida green", "Herausforderung Grün", "Desafío green"),
    ("Hole-Out Challenge", "Défi trou", "Sfida buca", "Herausforderung Loch", "Desafío hoyo"),
    ("Pin Challenge", "Défi drapeau", "Sfida bandiera", "Herausforderung Fahne", "Desafío bandera"),
    # 157-159: first % = "course|Hole n", then strokes (159: feet, then strokes)
    ("%|Hit the green in % shots.", "%|Atteignez le green en % coups.", "%|Raggiungi il green in % colpi.",
     "%|Erreiche das Grün mit % Schlägen.", "%|Llega al green en % golpes."),
    ("%|Hole out in % shots.", "%|Terminez le trou en % coups.", "%|Imbuca in % colpi.",
     "%|Loche mit % Schlägen ein.", "%|Emboca en % golpes."),
    ("%|Stop within % ft in % shots.", "%|Arrêtez la balle à % ft en % coups.",
     "%|Ferma la palla entro % ft in % colpi.", "%|Bleib innerhalb von % ft mit % Schlägen.",
     "%|Deja la bola a % ft o menos en % golpes."),
    # 160-161: golfer values
    ("Pro", "Pro", "Pro", "Profi", "Pro"),
    ("Custom", "Personnalisé", "Personalizzato", "Eigener", "Personalizado"),
    # 162-163: the pro golfer / the custom human (36 px column)
    "Pro",
    ("You", "Vous", "Tu", "Du", "Tú"),
    # 164-168
    ("Press 5 to play", "Appuyez sur 5 pour jouer", "Premi 5 per giocare", "5 drücken zum Spielen",
     "Pulsa 5 para jugar"),
    ("Left/Right: aim|Up/Down: club|Hold 5, release to hit",
     "Gauche/Droite : viser|Haut/Bas : club|Maintenez 5, relâchez pour frapper",
     "Sinistra/Destra: mira|Su/Giù: bastone|Tieni premuto 5, rilascia per colpire",
     "Links/Rechts: zielen|Hoch/Runter: Schläger|5 halten, loslassen zum Schlagen",
     "Izq./Der.: apuntar|Arriba/Abajo: palo|Mantén 5, suelta para golpear"),
    ("Skip", "Passer", "Salta", "Überspringen", "Saltar"),
    ("Save", "Enregistrer", "Salva", "Speichern", "Guardar"),
    ("This will erase your saved round. Continue?", "Cela effacera votre partie sauvegardée. Continuer ?",
     "La partita salvata verrà cancellata. Continuare?", "Deine gespeicherte Runde wird gelöscht. Weiter?",
     "Se borrará tu ronda guardada. ¿Continuar?"),
    # 169-173
    E, E, E, E, E,
]

assert len(T) == 174, len(T)


def write_utf(s):
    # DataOutputStream.writeUTF: u16 length + modified UTF-8, equal to UTF-8 for BMP text without NUL.
    assert "\0" not in s and all(ord(c) < 0x10000 for c in s)
    b = s.encode("utf-8")
    assert len(b) < 65536
    return struct.pack(">H", len(b)) + b


out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
os.makedirs(out, exist_ok=True)
for li, lang in enumerate(LANGS):
    with open(os.path.join(out, lang + ".bin"), "wb") as f:
        for row in T:
            f.write(write_utf(row if isinstance(row, str) else row[li]))
    print("wrote", os.path.normpath(os.path.join(out, lang + ".bin")))
