/** All strings which are used in the MIDlet */
class Strings {
	// Payout structure
	public static final String string1 = "3 bars - 5000";
	/**
	 * Each payout line names a count of matching symbols, then a dash and the amount, falling from
	 * 5000 for bars to 25 for lemons.
	 */
	public static final String string2 = "3 cherries - 1000";
	public static final String string3 = "3 7s - 200";
	public static final String string4 = "3 melons - 100";
	public static final String string5 = "3 bells - 50";
	public static final String string6 = "3 lemons - 25";
	/**
	 * This entry carries no dash or amount, unlike the lines above it.
	 */
	public static final String string7 = "2 cherries";
    
	
	public static final String string8 = "Slots";
	public static final String string14A = "Play";
	public static final String string15 = "Payouts";
	public static final String string15A = "Payout";
	/**
	 * string15B and string15C are the OFF and ON labels of one waitress setting.
	 */
	public static final String string15B = "Waitress: OFF";
	public static final String string15C = "Waitress: ON";
	public static final String string16 = "Exit game";
	public static final String string20 = "$";
	public static final String string21 = "You are bankrupt.";
	public static final String string22 = "The casino will";
	/**
	 * The text stops at the currency sign with no amount.
	 */
	public static final String string23 = "loan you $";
	public static final String string24 = "(adjacent) - 10";
	public static final String string25 = "Help";
	/**
	 * Bet, bank and win labels end with a space after the colon.
	 */
	public static final String string26 = "Bet: ";
	public static final String string27 = "Bank: ";
	public static final String string28 = "Digging";
	/**
	 * The title words are kept as three separate constants, not one phrase.
	 */
	public static final String string29 = "For";
	public static final String string30 = "Gold";
	/**
	 * The results that follow are each split across two constants.
	 */
	public static final String string31 = "Nothing";
	public static final String string31A = "but sand";
	public static final String string32 = "You've found";
	public static final String string32A = "the gold";
	public static final String string33 = "Pirates";
	public static final String string33A = "curse";
	public static final String string34 = "MINI-GAME";
	public static final String string35 = "Win: ";
    public static final String string47 = "Hi there!";
    public static final String string48 = "Can I get you anything?";
	
	
	/**
	 * The rules text has three sections divided by '~' characters.
	 */
	public static final String ruleString = "The machine displays three reels which 'spin' to show three symbols. Winning combinations and their values are listed in the Payouts section.~The possible winning lines are the three horizontals and the two diagonals. If three maps are shown then you get the chance to play a mini-game to win the jackpot!~For support, contact help@games.example ";
}
