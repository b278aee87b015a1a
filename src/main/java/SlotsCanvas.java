/*
 * Runs a three-reel slot machine on a phone screen. It keeps the bank, the bet and the reel state,
 * draws every screen into an off-screen image, and steps a small state machine on one-shot timer
 * ticks and key presses. A spin goes from Spin to updateAnims (arm frames, then reel frames) to
 * HasWon, which can lead to the counting win display, the map-digging mini-game, the waitress
 * screen, or back to idle. keyPressed and updateAnims change status and the show* flags and then
 * call gpaint, which picks one screen from them and ends with repaint so paint can copy the image
 * out. The bank and two flags persist in a record store through readRecords and writeRecords.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * keyPressed, updateAnims and gpaint all read status, framecounter and the show* flags, so
 * changing one transition means checking all three methods.
 */
class SlotsCanvas extends FullCanvas {

    //
    // screen
    //
    private int 		width;
    /**
     * Set from getHeight, unlike width, which the constructor fixes at 120.
     */
    private int 		height;
    private Slots slots;

    //
    // timer
    //
    private Timer 		timer = null;
    /**
     * Delay in milliseconds between frames of the arm, reel and win animations.
     */
    private static final int 	animtimer = 150;

    /**
     * Height kept free at the bottom of the menu box for the close button image.
     */
    private static final int	buttonheight = 15;

    private Image		machine;
    private Image		arm;
    private Image		sidelights;
    private Image		map_grid;
    private Image		map_chosen;
    private Image		map_select;
    private Image		box_top;
    private Image		box_side;
    private Image		bar;
    private Image		bg_map;
    private Image		buttons;
    private Image		close;
    /**
     * Small reel symbol images, chosen by getReelImage from symbol codes 1 to 7.
     */
    public Image		coin_01;
    public Image		coin_02;
    public Image		coin_03;
    public Image		pirate;
    public Image		flag;
    public Image		map;
    public Image		chest;
    public Image		spinImage;

    /**
     * Built pixel by pixel in the constructor rather than loaded; they are the scroll arrows for
     * menu lists.
     */
    private Image 		arrowImageUpBlack;
    private Image 		arrowImageUpGrey;
    private Image 		arrowImageDownBlack;
    private Image 		arrowImageDownGrey;

    /**
     * Top-left corner that centres the boxWidth by boxHeight menu box in the 120-pixel drawing
     * area.
     */
    private int 		boxXOffset;
    private int 		boxYOffset;

    private static final int 	boxHeight = 125;
    private static final int 	boxWidth = 118;


    /**
     * menuStart is the 1-based index of the first visible line, menuLines is how many lines fit,
     * and menuGraphicHeight is the title space above the first line. In the option menu
     * menuSelection is 1-based, with 0 meaning no highlight. On the idle machine screen it instead
     * picks 0 for the bet button, 1 for the max-bet button and 2 for the arm.
     */
    private short menuStart, menuLines, menuGraphicHeight;
    private short menuLength, menuSelection;
    private String[] menuStringArray;

    private static final short startCash = 5000;
    /**
     * Bank balance, persisted by writeRecords as four base-128 digits.
     */
    private int 	mycash = startCash;
    /**
     * Only 10, 20 or 30. WinVal turns it into the payoutVals column (mybet/10)-1, that is 0, 1 or
     * 2.
     */
    private int 	mybet = 10;
    private short 	status;
    private int 	winAmount;
    
    private Random 	random = new Random();
    /**
     * Frame number of the current animation. In the mini-game it is instead the highlighted map
     * square, 0 to 14.
     */
    private int 	framecounter;
    /**
     * Amount moved from the shown win into the shown bank on each win-display frame.
     */
    private int 	winDec;

    private boolean	hasMiniGame;
    /**
     * A 3-by-5 map stored row by row. 0 is undug sand, 1 is dug sand, 2 is the gold and 3 is
     * pirates.
     */
    private short[] 	mapSpots = new short[15];
    /**
     * Result text of the last dig, null while a square is being chosen. It is compared by
     * reference against the same literals that keyPressed assigns.
     */
    private String 	mapMessage;

    /**
     * Order is centre line, top-left to bottom-right diagonal, bottom-left to top-right diagonal,
     * top line, bottom line; gpaint draws them in this order.
     */
    private boolean[] 	winLine = { false, false, false, false, false };

    private boolean 	showOptions = false;
    private boolean 	showPayouts = false;
    private boolean 	showRules = false;
    private boolean 	showLoan = false;
    /**
     * Stored in byte 4 of the saved record.
     */
    private boolean 	game_vibra = true;

    private Font 	font = Font.getFont( Font.FACE_SYSTEM, 0, Font.SIZE_SMALL );
    /**
     * Line pitch for text: the font height plus 2 pixels of spacing.
     */
    private int 	fontheight = font.getHeight() + 2;
    private Font 	titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    private int 	pagemargin = 2;

    /**
     * Key codes delivered for the soft keys; they are checked alongside FIRE to accept or close
     * screens.
     */
    public static final short LEFT_SOFTKEY = -6;  //the left soft key
    public static final short RIGHT_SOFTKEY = -7; //the right soft key

    /**
     * Three reel strips of 30 symbol codes, 1 to 7, matching getReelImage. centerReel indexes into
     * them.
     */
    private int[][] reels =
   {
      { 0x3, 0x6, 0x5, 0x4, 0x1, 0x6, 0x5, 0x6, 0x7, 0x2, 0x5, 0x4, 0x6, 0x4, 0x2, 0x1, 0x5, 0x6, 0x4, 0x2,
	0x3, 0x1, 0x2, 0x5, 0x7, 0x3, 0x6, 0x1, 0x5, 0x4 },

      { 0x4, 0x6, 0x7, 0x1, 0x3, 0x6, 0x5, 0x6, 0x2, 0x3, 0x4, 0x2, 0x6, 0x5, 0x6, 0x7, 0x4, 0x2, 0x6, 0x5,
	0x1, 0x2, 0x5, 0x4, 0x3, 0x1, 0x4, 0x5, 0x4, 0x3 },

      { 0x6, 0x5, 0x4, 0x3, 0x6, 0x5, 0x1, 0x4, 0x6, 0x3, 0x7, 0x4, 0x5, 0x6, 0x1, 0x5, 0x3, 0x5, 0x4, 0x1,
	0x5, 0x3, 0x2, 0x6, 0x5, 0x3, 0x6, 0x5, 0x7, 0x4 }
   };

    /**
     * Index into each reel strip of the symbol on the middle row; getFruit reads the rows above
     * and below with offsets -1 and +1.
     */
    private int[] 	centerReel = { 0, 0, 0 };

    /**
     * Row is symbol code minus 1, column is the bet step. For example, three chests (code 2) at
     * bet 20 pay payoutVals[1][1] = 2100. The map row is all zeros because it starts the mini-game
     * instead of paying.
     */
    private static final int[][] payoutVals =
    {
	  { 	0, 0, 0 },	// map = mini game
	  { 	1000, 2100, 3250 },	// chest
	  { 	500, 1000, 1500 },		// coin 3
	  { 	200, 400, 600 },	// silver coin 2
	  { 	100, 200, 300 },	// coin 1
	  { 	50, 100, 150 },		// flag
	  { 	25, 50, 75 }		// pirate
    };

    /**
     * A reel flagged here stops half a symbol out of line; drawReel shifts it down, and HasWon
     * pays nothing on that spin.
     */
    private boolean[] halfReel = { false, false, false };

    /**
     * States of the machine held in status. Intro states block HasWon, and status_done is the idle
     * state that accepts bet and spin keys.
     */
    private static final short  status_done = 10;
    private static final short  status_spin = 20;
    private static final short  status_spin_reel = 30;
    private static final short  status_won = 40;
    private static final short  status_minigame = 50;
    private static final short  status_intro = 100;
    private static final short  status_intro_2 = 110;
    private static final short  status_slut = 130;
    /**
     * Chooses whether a win may be followed by the waitress screen. It is toggled in the option
     * menu and persisted in byte 5.
     */
    private boolean showSlut = true;

    /**
     * Every screen is drawn here by gpaint; paint only copies it. Several gpaint branches redraw
     * only a clipped part and rely on what earlier frames left in this image.
     */
    private Image offscreen;


    //
    // constructor
    //
    SlotsCanvas(Slots slots)
    {
	// initialize the screen
	height = getHeight();
	// Drawing width stays 120 whatever the canvas width; the hard-coded coordinates in gpaint
	// assume it. For example, boxXOffset is (120-118)>>1 = 1.
	width = 120;

	this.slots = slots;

	// Must exist before readRecords or any gpaint call, since gpaint draws into it.
	offscreen = Image.createImage(width,height);

	// load/generate images
	System.out.println("loading images");
	box_top = getImage( "/box-top.png" );
	box_side = getImage( "/box-side.png" );
	// Box borders are drawn later by DrawBox from slices of these two images.
	boxXOffset = (width-boxWidth)>>1; boxYOffset = (height-boxHeight)>>1;

	machine = getImage( "/machine.png" );
	arm = getImage( "/arm.png" );
	map_grid = getImage( "/map_grid.png" );
	map_chosen = getImage( "/map_chosen.png" );
	map_select = getImage( "/map_select.png" );
	sidelights = getImage( "/sidelights.png" );
	bar = getImage( "/bar.png" );
	close = getImage( "/close.png" );
	buttons = getImage( "/buttons.png" );
	coin_01 = getImage( "/coin_01.png" );
	coin_02 = getImage( "/sil_coin_02.png" );
	coin_03 = getImage( "/coin_03.png" );
	pirate = getImage( "/pirate.png" );
	flag = getImage( "/flag.png" );
	chest = getImage( "/chest.png" );
	map = getImage( "/map.png" );
	bg_map = getImage( "/bg_map.png" );
	spinImage = getImage( "/blur.png" );

	System.out.println("finished loading images");

	// Up arrow: a 7x4 black tile where row r is white from column 3-r to 3+r, so row 0 is the
	// single tip pixel and row 3 spans all 7 columns.
	arrowImageUpBlack = Image.createImage(7,4);
	Graphics g = arrowImageUpBlack.getGraphics();
	g.setColor(0);
	g.fillRect( 0, 0, 7, 4 );

	g.setColor(0xffffff);
	for ( int arrowLine=0; arrowLine<4; arrowLine++ )
	    g.drawLine( (3-arrowLine), arrowLine,
		(3+arrowLine), arrowLine );


	// Down arrow: row r runs from column r to 6-r, so the wide edge is row 0 and the tip is column
	// 3 of row 3.
	arrowImageDownBlack = Image.createImage(7,4);
	g = arrowImageDownBlack.getGraphics();
	g.setColor(0);
	g.fillRect( 0, 0, 7, 4 );

	g.setColor(0xffffff);
	for ( int arrowLine=0; arrowLine<4; arrowLine++ )
	    g.drawLine( (arrowLine), arrowLine,
		(6-arrowLine), arrowLine );

	// The grey arrows copy the black ones and then draw black slanted lines across the white
	// triangle, so only part of it stays lit. The scroll bar uses them when scrolling that way is
	// not possible.
	arrowImageUpGrey = Image.createImage(7,4);
	g = arrowImageUpGrey.getGraphics();
	g.drawImage( arrowImageUpBlack, 0, 0, Graphics.TOP|Graphics.LEFT );

	g.setColor(0);
	for ( int arrowLine=0; arrowLine<3; arrowLine++ )
	    g.drawLine( ((arrowLine*2)+1), 3, ((arrowLine+4)), arrowLine );

	arrowImageDownGrey = Image.createImage(7,4);
	g = arrowImageDownGrey.getGraphics();
	g.drawImage( arrowImageDownBlack, 0, 0, Graphics.TOP|Graphics.LEFT );

	g.setColor(0);
	for ( int arrowLine=0; arrowLine<3; arrowLine++ )
	    g.drawLine( ((arrowLine*2)+1), 0, ((arrowLine+4)), (3-arrowLine) );

	// Idle state is set before readRecords, which may replace the starting bank.
	status = status_done;

	// Either loads the saved bank and flags or, when no store exists yet, writes the defaults.
	readRecords();
    }

    /**
     * Clears the map, then hides the gold on one random square and pirates on three distinct
     * squares that are still empty. The retry loop never overwrites the gold or another pirate. It
     * then shows the first intro screen; updateAnims moves on to the second after 2500 ms.
     */
    public void genIntroSequence()
    {
	for ( int i=0; i<15; i++ )
	    mapSpots[i] = 0;

	// Value 2 marks the gold; keyPressed pays 5000 when this square is dug.
	mapSpots[Math.abs(random.nextInt()) % 15] = 2; // place X

	int placedPirates = 0;
	int pirateLocation = 0;

	while ( placedPirates < 3 ) // place pirates in a nice way
	{
	  pirateLocation = Math.abs(random.nextInt()) % 15;
	  if ( mapSpots[pirateLocation] == 0 )
	  {
	      mapSpots[pirateLocation] = 3;
	      placedPirates++;
	  }
	}

	status = status_intro;
	go( 2500);
    }

    private void readRecords()
    {
      try
      {
	RecordStore data = RecordStore.openRecordStore("s",false );
	// Decodes the bank as four base-128 digits, for example bytes 0, 0, 39, 8 give 39*128 + 8 =
	// 5000. Byte 4 is the vibration flag and byte 5 the waitress flag.
	byte[] rec = data.getRecord(1);
	data.closeRecordStore();

	// retrieve new values
	mycash = (rec[0] * 2097152) + (rec[1] * 16384) + (rec[2] * 128) + rec[3];
	game_vibra = rec[4] > 0;
	// A record of only five bytes leaves showSlut at its initial value.
	if ( rec.length > 5 )
	    showSlut = rec[5] == 1;
      }
      catch ( RecordStoreNotFoundException e )
      {
	// A missing store is created by writing the current default values.
	writeRecords();
      }
      catch (Exception e)
      {
	// Any other read failure falls back to the starting bank.
	mycash = startCash;
	System.out.println("read: " + e.toString() );
      }
    }

    void writeRecords()
    {
      try 
      {
	// Encodes the bank as four base-128 digits, so each byte stays within 0..127. For example 5000
	// gives 0, 0, 39 (5000/128) and 8 (5000 - 39*128). Digits above the fourth, for banks of 128^4
	// or more, are dropped by the % 128 on the first byte.
	byte[] rec = new byte[6];

	// store new values
	rec[0] = (byte) ((mycash / 2097152) % 128 );
	rec[1] = (byte) ((mycash / 16384) % 128 );
	rec[2] = (byte) ((mycash / 128) % 128 );
	rec[3] = (byte) (mycash % 128 );
	rec[4] = (byte) (game_vibra?1:0);
	rec[5] = (byte) (showSlut?1:0);

	// put record in store
	RecordStore data = RecordStore.openRecordStore( "s", true );
	// The first write adds the record, which becomes record id 1 in a fresh store. Later writes
	// overwrite id 1, the id that readRecords reads.
	if ( data.getNumRecords() == 0 )
	  data.addRecord( rec, 0, rec.length );
	else
	  data.setRecord( 1, rec, 0, rec.length );
	data.closeRecordStore();
      }
      catch ( Exception e )
      {
	System.out.println("write: " + e.toString() );
      }
    }

    /**
     * Starts a spin unless one is already running. The bet leaves the bank before the outcome is
     * known; HasWon later adds any win back.
     */
    private void Spin()
    {
      if ( status != status_spin && status != status_spin_reel )
      {
	// No balance check is made here; updateAnims adds the loan once the bank falls below 10 after
	// a spin.
	mycash -= mybet;
	status = status_spin;
	framecounter = 0;
	winAmount = 0;

	// Each reel has a one in eight chance, a draw of 0 out of 0..7, of stopping half a step off,
	// which voids any win on that spin.
	halfReel[0] = ((Math.abs( random.nextInt()) % 8) == 0 )?true:false;
	halfReel[1] = ((Math.abs( random.nextInt()) % 8) == 0 )?true:false;
	halfReel[2] = ((Math.abs( random.nextInt()) % 8) == 0 )?true:false;

	// get middle values
	centerReel[0] = (Math.abs( random.nextInt()) % reels[0].length);
	// The outcome is fixed here, before any animation; the reel frames only delay showing it.
	centerReel[1] = (Math.abs( random.nextInt()) % reels[1].length);
	centerReel[2] = (Math.abs( random.nextInt()) % reels[2].length);

	// Starts the arm animation; updateAnims runs the following steps.
	go( animtimer );
      }
    }

    //
    // getImage: loads the specified image
    //
    public Image getImage( String filename )
    {
      // A resource that fails to load becomes a blank 1x1 image, so drawing continues without it.
      Image i = null;
      try
      {
	i = Image.createImage( filename );
      }
      catch (Exception e)
      {
	System.out.println("can't find " + filename );
	i = Image.createImage( 1, 1 );
      }
      return( i );
    }

    //
    // go: starts the timer
    //
    public void go(int milis)
    {
	// Cancels any pending tick so only one timer is ever live. schedule with a single delay runs
	// the Animator once after milis ms, so an animation continues only if each step calls go
	// again. The frame is painted right away.
	stop();
	timer = new Timer();
	timer.schedule(new Animator(this), milis);
	gpaint();
    }

    //
    // stop: stops the timer
    //
    public void stop()
    {
	// Dropping the reference lets the next go create a fresh Timer; a cancelled Timer cannot take
	// new tasks.
	if ( timer != null ) {
	    timer.cancel();
	    timer = null;
	}
	System.gc();
    }

    //
    // wrapText: breaks the text into lines that fit the given width ('~' forces a break)
    //
    public String[] wrapText( String splashText, int lineWidth )
    {
	// Splits text into display lines. A '~' forces a break, a string narrower than lineWidth stays
	// on one line, and anything else is broken at spaces, or inside a word that is wider than a
	// line on its own.
	int breakpos = 0;

	// no problem if already small
	String[] result = new String[0];

	// A '~' at index 0 is not treated as a break, because indexOf must return more than 0.
	if ((breakpos=splashText.indexOf( "~", 0 ))>0 )
	{
	  // A '~' in the middle splits the text; each side is wrapped on its own and the two arrays
	  // are joined in order. For example "A~B" gives the lines of "A" followed by the lines of
	  // "B".
	  if ( breakpos != splashText.length() - 1 )
	  {
	    int tempIndex;
	    String[] pageOne = wrapText(splashText.substring( 0, breakpos ), lineWidth );
	    String[] pageTwo = wrapText(splashText.substring( breakpos+1 ), lineWidth );
	    String[] pages = new String[pageOne.length + pageTwo.length];
	    tempIndex = pageOne.length;
	    for ( int i=tempIndex-1; i>=0; i-- )
		pages[i] = pageOne[i];
	    for ( int i=pageTwo.length-1; i>=0; i-- )
		pages[i+tempIndex] = pageTwo[i];

	    return pages;
	  }
	  else
	    splashText = splashText.substring( 0, splashText.length()-1 );
	}

	// if it's still too long then move to multiline string
	if ( font.stringWidth( splashText ) < lineWidth )
	{
	    // Text that already fits comes back as a single line.
	    result = new String[1];
	    result[0] = splashText;
	    return result;
	}

	// The trailing space lets the loop find the end of the last word like any other word.
	splashText += " ";
	Vector sText = new Vector();

	int lastPos = 0;
	// Wrapped lines are tested against 8 pixels less than the single-line test above.
	lineWidth -= 8;
	// lastPos is the last space whose prefix still fits. When the next word overflows, the text up
	// to lastPos becomes a line and the rest is scanned again from its start.
	while ((breakpos=splashText.indexOf( " ", lastPos+1 )) > 0 )
	{
	    if ( font.substringWidth( splashText, 0, breakpos ) < lineWidth )
	      lastPos = breakpos;
	    else
	    {
	      int overage;
	      // Here not even the first word fits. Characters are added until their width reaches
	      // lineWidth, and that prefix becomes a line. lastPos then ends one past the last copied
	      // character, so the decrement makes substring(lastPos+1) resume exactly at the next
	      // character.
	      if ( lastPos == 0 ) // then this word is bigger than the line
	      {
		overage = 0;
		while ( overage < lineWidth )
		  overage += font.charWidth( splashText.charAt( lastPos++ ) );
		sText.addElement( splashText.substring( 0, lastPos ) );
		lastPos--;
	      }
	      else
		sText.addElement( splashText.substring( 0, lastPos ));
	      // Drops the consumed line and its separating space before scanning the rest.
	      splashText = splashText.substring( lastPos+1 );
	      lastPos = 0;
	    }
	}
	// Whatever is left after the last break, unless it is only the added space, becomes the final
	// line.
	if ( splashText.length() > 0 && !splashText.equals( " " ) )
	    sText.addElement( splashText );

	// Copies the collected lines from the Vector into the returned array.
	int tempIndex = sText.size();
	result = new String[tempIndex];
	for ( int i=tempIndex-1; i>=0; i-- )
	    result[i] = (String) sText.elementAt(i);

	return result;
    }

    /**
     * Rebuilds the menu lines and their layout for whichever of showRules, showPayouts and
     * showOptions is set, in that order of precedence. It resets menuSelection, so callers that
     * want another highlight must set it afterwards.
     */
    private void SetMenuScreenType()
    {
      menuSelection = 0;
      int dataHeight = 0;

      boolean choices = false;

      if ( showRules )
      {
	// The rules text holds '~' page breaks for wrapText. dataHeight reserves the close button row
	// so the text stops above it.
	menuStringArray = wrapText( "The machine displays three reels which 'spin' to show three symbols. Winning combinations and their values are listed in the Payouts section.~The possible winning lines are the three horizontals and the two diagonals. If three maps are shown then you get the chance to play a mini-game to win the jackpot!~For support, contact help@company.example ", boxWidth-(pagemargin*2)-4 );
	dataHeight = buttonheight;
	menuGraphicHeight = (short) (titleFont.getHeight()+6);
      }
      else if ( showPayouts )
      {
	// Payouts draw their own rows from payoutVals, so no strings are built. menuLength 7 is one
	// row per symbol, and each row is 18 pixels of icons plus a text line. For example, with a
	// title 15 pixels high and fontheight 14: (125-21-15)/(18+14) = 2 rows.
	menuStringArray = new String[1];
	menuGraphicHeight = (short) (titleFont.getHeight()+6);
	menuLength = 7;
	menuLines = (short) Math.min((boxHeight-menuGraphicHeight-buttonheight) / (18+fontheight), menuLength);
	gpaint();
	return;
      }
      else if ( showOptions )
      {
	// The option menu opens with its first item, Play, highlighted.
	menuSelection = 1;
	menuStringArray = new String[] { "Play", "Payouts", "Help", showSlut?"Waitress: ON":"Waitress: OFF", "Exit game" };
	menuGraphicHeight = (short) (titleFont.getHeight()+6);
	choices = true;
      }
      else // must be some other screen type
      {
	menuStringArray = new String[1];
	menuGraphicHeight = 0;
	dataHeight = 0;
      }

      // After this, menuLength counts display lines, which can exceed the number of items once
      // wide items are split below.
      menuLength = (short) menuStringArray.length;

      // number choices
      if ( choices )
      {
	// Numbers every item 1 to n; keyPressed maps these numbers to digit keys.
	for ( short i=0; i<menuLength; i++ )
	    menuStringArray[i] = (i+1) + ". " + menuStringArray[i];

	// and make exceptions for multiline strings
	for ( short i=0; i<menuLength; i++ )
	{
	    // An item wider than the screen is wrapped and its lines are spliced in where it stood.
	    // The array grows by the extra lines, and i skips past them so they are not checked again.
	    if ( font.stringWidth(menuStringArray[i]) > width - 8 )
	    {
		String[] doubleLine = wrapText( menuStringArray[i], width-(2*pagemargin) );
		int doubleLength = doubleLine.length;
		String[] temp = new String[menuLength + doubleLength - 1];
		for ( int j=0; j<i; j++ ) // copy before
		    temp[j] = menuStringArray[j];
		for ( int j=0; j<doubleLength; j++ ) // copy broken up section
		    temp[j+i] = doubleLine[j];
		for ( int j=i+1; j<menuLength; j++ ) // copy after
		    temp[j+doubleLength-1] = menuStringArray[j];

		menuLength += (doubleLength-1);
		i += (doubleLength-1);
		menuStringArray = new String[menuLength];
		for ( short j=0; j<menuLength; j++ )
		    menuStringArray[j] = temp[j];
	    }
	}
      }
      // The view starts at the first line whenever a list is rebuilt.
      menuStart = 1;
      // Counts the lines that fit below the title and above any reserved button row, capped at the
      // list length. For example, with a 21-pixel title and fontheight 14, the option menu gets
      // min(104/14, 5) = 5 lines.
      menuLines = (short) Math.min((boxHeight-menuGraphicHeight-dataHeight) / (fontheight), menuLength);
    }

    /**
     * Draws the visible window of the list, lines menuStart to menuStart+menuLines-1. Both
     * counters are 1-based, hence the -1 when reading the array.
     */
    private void PrintMenuStrings( Graphics g )
    {
      for ( int i=0; i<menuLines; i++ )
      {
	// A rounded orange frame marks the selected line; the text colour is set back to white for the
	// string drawn next.
	if ( menuSelection != 0 && (menuStart+i) == menuSelection )
	{
	  g.setColor( 0xffc800 );
	  g.drawRoundRect( boxXOffset+pagemargin+1, boxYOffset+menuGraphicHeight + (fontheight*i) -2, boxWidth-(pagemargin*2)-13, fontheight+1, 4, 4 );
	  g.setColor( 0xffffff );
	}
	g.drawString( menuStringArray[menuStart + i -1], boxXOffset + pagemargin + 2,
	  boxYOffset + menuGraphicHeight + (fontheight*i), Graphics.TOP|Graphics.LEFT );
      }
    }

    /**
     * Draws a scroll track, a proportional thumb and two arrows beside the list. An arrow is grey
     * when scrolling that way is not possible.
     */
    private void PaintMenuScrollBar( Graphics g )
    {
      // The bar appears only when some lines are hidden above or below the visible window.
      if ( menuStart > 1 || menuStart + menuLines <= menuLength ) // must be more hidden
      {
	int boxActualHeight = menuLines * fontheight;
	// +5, +11 for spacing above/below the scrollbar so doesn't obscure other elements
	// and +14 for top scroll arrow
	g.drawRect( width-boxXOffset-10, boxYOffset+menuGraphicHeight+5, 6, boxActualHeight-11);
	// For example, with menuLength 10, menuLines 5 and fontheight 14, the track is 70-14 = 56
	// pixels. At menuStart 3 the thumb starts 2*56/10 = 11 pixels into it and is 5*56/10 = 28
	// pixels tall.
	g.fillRect( width-boxXOffset-8, boxYOffset+menuGraphicHeight + ((menuStart-1) * (boxActualHeight-14) / menuLength) + 7, 3, (menuLines * (boxActualHeight-14) / menuLength) );
	if ( menuStart == 1 )
	  g.drawImage( arrowImageUpGrey, width-boxXOffset-4, boxYOffset+menuGraphicHeight, Graphics.TOP|Graphics.RIGHT );
	else
	  g.drawImage( arrowImageUpBlack, width-boxXOffset-4, boxYOffset+menuGraphicHeight, Graphics.TOP|Graphics.RIGHT );

	if ( menuStart + menuLines > menuLength )
	  g.drawImage( arrowImageDownGrey, width-boxXOffset-4, boxYOffset+menuGraphicHeight+boxActualHeight, Graphics.BOTTOM|Graphics.RIGHT );
	else
	  g.drawImage( arrowImageDownBlack, width-boxXOffset-4, boxYOffset+menuGraphicHeight+boxActualHeight, Graphics.BOTTOM|Graphics.RIGHT );

      }
    }

    /**
     * Blacks out the whole image and draws the box outline. Each border is a 2 or 3 pixel clip
     * through which a strip of box_top or box_side shows; the full clip is restored at the end.
     */
    private void DrawBox( Graphics g )
    {
      g.setColor( 0x000000 );
      g.fillRect( 0, 0, width, height );

      //draw borders
      g.setClip ( boxXOffset, boxYOffset, boxWidth, 3);
      // The bottom border reuses box_top, drawn 6 pixels above the box bottom so the clipped
      // 3-pixel band shows its edge.
      g.drawImage( box_top, boxXOffset+1, boxYOffset, Graphics.TOP|Graphics.LEFT );
      g.setClip ( boxXOffset, boxYOffset+boxHeight-3, boxWidth, 3);
      g.drawImage( box_top, boxXOffset+1, boxYOffset-6+boxHeight, Graphics.TOP|Graphics.LEFT );
      g.setClip ( boxXOffset, boxYOffset, 2, boxHeight);
      g.drawImage( box_side, boxXOffset, boxYOffset+1, Graphics.TOP|Graphics.LEFT );
      g.setClip ( boxXOffset+boxWidth-2, boxYOffset, 2, boxHeight);
      g.drawImage( box_side, boxXOffset+boxWidth-4, boxYOffset+1, Graphics.TOP|Graphics.LEFT );
      g.setClip ( 0, 0, width, height);
    }

    //
    // paint: paints the screen (delegates)
    //
  public void paint( Graphics g )
  {
	// Copies the finished frame to the screen at x=4 and fills 4-pixel black strips at both edges;
	// all rendering happens in gpaint.
	g.setColor( 0x000000 );
	g.fillRect( 0, 0, 4, height);
	g.fillRect( getWidth()-4, 0, 4, height);
	if ( offscreen != null )
	  g.drawImage( offscreen, 4, 0, Graphics.TOP|Graphics.LEFT );
	else
	  System.out.println("offscreen is null");
  }

  /**
   * Picks one screen, in this order: option menu (with payouts or help), loan notice, win display,
   * arm animation, reel animation, mini-game, intro screens, waitress, then the plain machine.
   * Animation branches redraw only the changing clipped area on top of the previous frame. The
   * final repaint makes paint copy the result.
   */
  public void gpaint()
  {
	Graphics g = offscreen.getGraphics();
	g.setFont( font );

	// Payouts and help are sub-screens of the option menu, so they are checked inside this branch.
	if ( showOptions )
	{
	  g.setClip ( 0, 0, width, height );
	  DrawBox( g );

	  int y = boxYOffset;

	  g.setFont( titleFont );
	  g.setColor( 0xffffff );

	  // The payouts screen draws its own rows and scroll bar instead of using PrintMenuStrings,
	  // because each row is taller than a text line.
	  if ( showPayouts )
	  {
	    // print Payouts
	    g.drawString( "Payouts", width >> 1, y+4, Graphics.HCENTER|Graphics.TOP );

	    int centre = width >> 1;
	    g.setFont( font );
	    y += menuGraphicHeight;
	    for ( int i=0; i<menuLines;i++ )
	    {
	      // Symbol code for this row: row 1 shows code 1 (map), row 7 shows code 7 (pirate).
	      int fruit = menuStart+i;
	      g.drawImage( getReelImage(fruit), centre, y, Graphics.TOP|Graphics.HCENTER );
	      g.drawImage( getReelImage(fruit), centre-24, y, Graphics.TOP|Graphics.HCENTER );
	      g.drawImage( getReelImage(fruit), centre+24, y, Graphics.TOP|Graphics.HCENTER );
	      // print values
	      y += 17;

	      // Converts the code to a payoutVals row. The three numbers under the symbols are the
	      // payouts for bets 10, 20 and 30.
	      fruit--;
	      if ( payoutVals[fruit][0] == 0 )
		g.drawString( "MINI-GAME", centre, y, Graphics.TOP|Graphics.HCENTER );
	      else
	      {
		g.drawString( "" + payoutVals[fruit][0], centre-30, y, Graphics.TOP|Graphics.HCENTER );
		g.drawString( "" + payoutVals[fruit][1], centre, y, Graphics.TOP|Graphics.HCENTER );
		g.drawString( "" + payoutVals[fruit][2], centre+30, y, Graphics.TOP|Graphics.HCENTER );
	      }
	      y += fontheight+1;
	    }

	    // scroll bar
	    int boxActualHeight = menuLines * (18+fontheight);
	    // Same arithmetic as PaintMenuScrollBar, with the row height 18+fontheight in place of
	    // fontheight.
	    g.drawRect( width-boxXOffset-10, boxYOffset+menuGraphicHeight+5, 6, boxActualHeight-11);
	    g.fillRect( width-boxXOffset-8, boxYOffset+menuGraphicHeight + ((menuStart-1) * (boxActualHeight-14) / menuLength) + 7, 3, (menuLines * (boxActualHeight-14) / menuLength) );
	    if ( menuStart == 1 )
	      g.drawImage( arrowImageUpGrey, width-boxXOffset-4, boxYOffset+menuGraphicHeight, Graphics.TOP|Graphics.RIGHT );
	    else
	      g.drawImage( arrowImageUpBlack, width-boxXOffset-4, boxYOffset+menuGraphicHeight, Graphics.TOP|Graphics.RIGHT );

	    if ( menuStart + menuLines > menuLength )
	      g.drawImage( arrowImageDownGrey, width-boxXOffset-4, boxYOffset+menuGraphicHeight+boxActualHeight, Graphics.BOTTOM|Graphics.RIGHT );
	    else
	      g.drawImage( arrowImageDownBlack, width-boxXOffset-4, boxYOffset+menuGraphicHeight+boxActualHeight, Graphics.BOTTOM|Graphics.RIGHT );

	    // close button
	    g.drawImage( close, width >> 1, height-buttonheight-boxYOffset, Graphics.TOP|Graphics.HCENTER );
	  }
	  else
	  {
	    // title
	    if ( showRules )
		g.drawString( "Help", width >> 1, y+4, Graphics.HCENTER|Graphics.TOP );
	    else
		g.drawString( "Slots", width >> 1, y+4, Graphics.HCENTER|Graphics.TOP );

	    g.setFont( font );
	    PrintMenuStrings(g);

	    PaintMenuScrollBar(g);

	    if ( showRules )
		g.drawImage( close, width >> 1, height-buttonheight-boxYOffset, Graphics.TOP|Graphics.HCENTER );
	  }
	}
	else if ( showLoan )
	{
	  // The loan notice; updateAnims has already added the loaned amount to the bank.
	  g.setClip ( 0, 0, width, height );
	  DrawBox( g );

	  g.setFont( font );
	  g.setColor( 0xffffff );
	  g.drawString( "You are bankrupt.", width >> 1, (height>>1)-(2*fontheight),
	      Graphics.TOP|Graphics.HCENTER );
	  g.drawString( "The casino will", width >> 1, (height>>1)-(fontheight),
	      Graphics.TOP|Graphics.HCENTER );
	  g.drawString( "loan you $5000.", width >> 1, height>>1,
	      Graphics.TOP|Graphics.HCENTER );

	  // close button
	  g.drawImage( close, width >> 1, height-buttonheight-boxYOffset, Graphics.TOP|Graphics.HCENTER );
	}
	else if ( status == status_won && framecounter > 0 )
	{
	  // Drawn only from frame 1 on; on frame 0 the default branch runs and shows the stopped reels
	  // this overlay is drawn on. The black rectangle wipes the old bank and bet text first.
	  g.setClip ( 0, 0, width, height );
	  g.setColor( 0x000000 );
	  g.fillRect( 10+12, 18, 58, 24 );

	  // Red lines across the reel window mark each paying line, in winLine order.
	  g.setColor( 0xff0000 );

	  // draw the lines that won
	  if ( winLine[0] ) // center
	    g.drawLine( 10, 84, 93, 84 );
	  if ( winLine[1] ) // diagonal
	    g.drawLine( 10, 67, 93, 101 );
	  if ( winLine[2] ) // diagonal
	    g.drawLine( 10, 101, 93, 67 );
	  if ( winLine[3] ) // top
	    g.drawLine( 10, 72, 93, 72 );
	  if ( winLine[4] ) // bottom
	    g.drawLine( 10, 95, 93, 95 );

	  g.setColor( 0xffff32 );
	  if ( winAmount > 0 )
	  {
	    // mycash already includes the win, so the shown bank counts up from its old value while
	    // the shown win counts down. The count starts after frame 5 and moves winDec per frame,
	    // capped at the win. For example, a win of 150 with winDec 25 is fully moved at frame 11.
	    int tempWinAmount = 0;
	    if ( framecounter > 5 )
	      tempWinAmount = (framecounter-5)*winDec;
	    if ( tempWinAmount > winAmount )
	      tempWinAmount = winAmount;
	    g.drawString("Bank: " + (mycash-winAmount+tempWinAmount), 51, 20, Graphics.TOP|Graphics.HCENTER );
	    g.drawString("Win: " + (winAmount-tempWinAmount), 51, 23+fontheight, Graphics.TOP|Graphics.HCENTER );
	  }
	  else
	  {
	    g.drawString("MINI-GAME", 51, 23, Graphics.TOP|Graphics.HCENTER );
	  }

	  // Each sidelight is a 13-pixel window; shifting the image by 14 pixels on alternate frames
	  // makes the lights blink.
	  g.setClip ( 2, 2, 13, 44 );

	  if ( framecounter % 2 == 0 )
	  {
	    g.drawImage( sidelights, 2, 2, Graphics.TOP|Graphics.LEFT );

	    g.setClip ( 88, 2, 13, 44 );
	    g.drawImage( sidelights, 88, 2, Graphics.TOP|Graphics.LEFT );
	  }
	  else
	  {
	    g.drawImage( sidelights, -12, 2, Graphics.TOP|Graphics.LEFT );

	    g.setClip ( 88, 2, 13, 44 );
	    g.drawImage( sidelights, 76, 2, Graphics.TOP|Graphics.LEFT );
	  }
	}
	else if ( status == status_spin )
	{
	  // The arm image moves 20 pixels left per frame under a fixed 19-pixel clip, so frames 0 to 4
	  // show successive 20-pixel columns of arm.png.
	  g.setClip ( 104, 32, 19, 53 );
	  g.drawImage( machine, 0, 0, Graphics.TOP|Graphics.LEFT  );
	  g.drawImage( arm, 104-(20*framecounter), 35, Graphics.TOP|Graphics.LEFT  );
	}
	else if ( status == status_spin_reel )
	{
	  // Reels stop in turn. Reel 1 blurs for frames 0-3 and reel 2 for frames 0-5. Reel 3 blurs on
	  // every frame of this state; its real symbols appear when updateAnims leaves the state at
	  // frame 8 and the default branch redraws.
	  if ( framecounter < 4 )
	  {
	    // spin 1st reel
	    g.setClip ( 13, 65, 24, 36);
	    // The blur image is a strip of three 24-pixel frames; the frame number mod 3 picks one,
	    // with each later reel one frame behind.
	    g.drawImage( spinImage, 13-((framecounter % 3)*24), 65, Graphics.TOP|Graphics.LEFT );
	  }
	  else // show real reel
	    drawReel( g, 0 );

	  if ( framecounter < 6 )
	  {
	    // spin 2nd reel
	    g.setClip ( 40, 65, 24, 36);
	    g.drawImage( spinImage, 40-(((framecounter-1) % 3)*24), 65, Graphics.TOP|Graphics.LEFT );
	  }
	  else // show real reel
	    drawReel( g, 1 );

	  // spin 3rd reel
	  g.setClip ( 67, 65, 24, 36);
	  g.drawImage( spinImage, 67-(((framecounter-2) % 3)*24), 65, Graphics.TOP|Graphics.LEFT );

	  // Redraws the machine over the reel row so its frame covers the edges of the reel windows.
	  g.setClip ( 0, 65, 104, 36);
	  g.drawImage( machine, 0, 0, Graphics.TOP|Graphics.LEFT  );

	  // On the first reel frame the arm is restored to its resting position.
	  if ( framecounter == 0 )
	  {
	    g.setClip ( 104, 35, 19, 46 );
	    g.drawImage( machine, 0, 0, Graphics.TOP|Graphics.LEFT  );
	    g.drawImage( arm, 104, 35, Graphics.TOP|Graphics.LEFT  );
	  }
	}
	else if ( status == status_minigame )
	{
	  // Frame 0 paints the mini-game background once. Later frames repaint only the map area,
	  // whatever the highlighted square.
	  if ( framecounter == 0 )
	  {
	    // draw paused reels
	    g.setClip( 0, 109, width, height-109 );

	    // The stopped reels are drawn large below y=109, the only area the clip leaves open,
	    // before the background image goes on top.
	    int x = -10;
	    g.drawImage( getBigReelImage(getFruit(0,-1)), x, 97, Graphics.TOP|Graphics.LEFT );
	    x += 50;
	    g.drawImage( getBigReelImage(getFruit(1,-1)), x, 97, Graphics.TOP|Graphics.LEFT );
	    x += 48;
	    g.drawImage( getBigReelImage(getFruit(2,-1)), x, 97, Graphics.TOP|Graphics.LEFT );

	    x = -10;
	    g.drawImage( getBigReelImage(getFruit(0, 0)), x, 125, Graphics.TOP|Graphics.LEFT );
	    x += 50;
	    g.drawImage( getBigReelImage(getFruit(1, 0)), x, 125, Graphics.TOP|Graphics.LEFT );
	    x += 48;
	    g.drawImage( getBigReelImage(getFruit(2, 0)), x, 125, Graphics.TOP|Graphics.LEFT );

	    // overlay the mini-game background
	    g.setClip ( 0, 0, width, height );
	    g.drawImage( getImage( "/gamebg.png"), 0, 0, Graphics.TOP|Graphics.LEFT );

	    g.setColor( 0xffff32 );
	    g.drawString("Digging", 88, 38, Graphics.TOP|Graphics.HCENTER );
	    g.drawString("For", 88, 50, Graphics.TOP|Graphics.HCENTER );
	    g.drawString("Gold", 88, 61, Graphics.TOP|Graphics.HCENTER );
	  }
	  g.setClip ( 0, 0, width, height );
	  g.drawImage( map_grid, 13, 37, Graphics.TOP|Graphics.LEFT );

	  // draw found marks
	  int spot; int squareX = 0; int squareY = 0;
	  // Walks the 3x5 map with 11-pixel cells from (13,37). Dug squares get a mark, and the cell
	  // matching framecounter becomes the highlight position.
	  for ( int i=0; i<3; i++ )
	  {
	    for ( int j=0; j<5; j++ )
	    {
	      spot = (i*5)+j;
	      if ( mapSpots[spot] == 1 )
		g.drawImage( map_chosen, 13 + (j*11), 37 + (i*11), Graphics.TOP|Graphics.LEFT );

	      if ( spot == framecounter )
	      {
		// draw the selection grid
		squareX = 13 + (j*11);
		squareY = 37 + (i*11);
	      }
	    }
	  }

	  // The highlight is hidden while a result message is shown.
	  if ( mapMessage == null && squareX > 0)
	    g.drawImage( map_select, squareX, squareY, Graphics.TOP|Graphics.LEFT );

	  if ( mapMessage != null )
	  {
	    // Reference comparison against the literals set in keyPressed decides which picture and
	    // second line go with the message.
	    if ( mapMessage == "You've found" )
	    {
	      g.setColor( 0x000000 );
	      g.fillRect( 13+57, 37, 36, 34 );
	      g.drawImage( getImage( "/map_chest.png" ), 102-14, 37, Graphics.TOP|Graphics.HCENTER );

	      g.setColor( 0xffff32 );
	      g.drawString(mapMessage, 42, 54-fontheight, Graphics.TOP|Graphics.HCENTER );
	      g.drawString("the gold", 42, 54, Graphics.TOP|Graphics.HCENTER );
	    }
	    else if ( mapMessage == "Pirates" )
	    {
	      g.setColor( 0x000000 );
	      g.fillRect( 13+57, 37, 36, 34 );
	      g.drawImage( getImage( "/map_flag.png" ), 102-14, 37, Graphics.TOP|Graphics.HCENTER );

	      g.setColor( 0xffff32 );
	      g.drawString(mapMessage, 42, 54-fontheight, Graphics.TOP|Graphics.HCENTER );
	      g.drawString("curse", 42, 54, Graphics.TOP|Graphics.HCENTER );
	    }
	    else
	    {
	      g.setColor( 0xffff32 );
	      g.drawString(mapMessage, 42, 54-fontheight, Graphics.TOP|Graphics.HCENTER );
	      g.drawString("but sand", 42, 54, Graphics.TOP|Graphics.HCENTER );
	    }
	  }
	}
	else if ( status == status_intro )
	{
	  // First intro screen, shown for 2500 ms by genIntroSequence.
	  g.setColor(0x000000);
	  g.fillRect( 0, 0, width, height );
	  // display intro image
	  g.drawImage( getImage( "/nGame.png" ), width/2, height/2,
		      Graphics.VCENTER|Graphics.HCENTER );

	}
	else if ( status == status_intro_2 )
	{
	  // Second intro screen, shown for 3500 ms before the menu opens.
	  g.drawImage( getImage( "/casinobg.png" ), width/2, height/2,
		      Graphics.VCENTER|Graphics.HCENTER );

	  g.drawImage( getImage( "/title.png" ), width/2, 0,
		      Graphics.TOP|Graphics.HCENTER );

	}
	else if ( status == status_slut )
	{
	  // Waitress screen, reached from updateAnims after some wins and held for 5000 ms or until a
	  // key.
	  g.drawImage( getImage( "/casinobg.png" ), width/2, height/2,
		      Graphics.VCENTER|Graphics.HCENTER );

	  g.drawImage( getImage( "/babe4.png" ), 0, 0, Graphics.TOP|Graphics.LEFT );
	  g.drawImage( getImage( "/border.png" ), 0, height,
		      Graphics.BOTTOM|Graphics.LEFT );

	  g.setFont( font );
	  g.setColor( 0xffffff );
	  g.drawString( "Hi there!", width>>1, height-27, Graphics.TOP|Graphics.HCENTER );
	  g.drawString( "Can I get you anything?", width>>1, height-27+fontheight, Graphics.TOP|Graphics.HCENTER );

	}
	else // must be some other screen type
	{
	    // The plain machine, used when idle and for the first frame of a win, where status is
	    // status_won but framecounter is still 0.
	    g.setClip ( 0, 0, width, height );

	    drawReel( g, 0 );
	    drawReel( g, 1 );
	    drawReel( g, 2 );

	    // draw machine
	    g.setClip ( 0, 0, width, height );
	    g.drawImage( machine, 0, 0, Graphics.TOP|Graphics.LEFT  );
	    g.setClip ( 104, 35, 19, 46 );
	    g.drawImage( arm, 104, 35, Graphics.TOP|Graphics.LEFT  );

	    // button bar
	    g.setClip ( 0, 0, width, height );
	    g.drawImage( bar, 0, height-20, Graphics.TOP|Graphics.LEFT  );

	    // Bank, bet and the button highlight appear only when idle, so they vanish as soon as a
	    // spin starts.
	    if ( status == status_done )
	    {
	      g.setColor( 0xffff32 );
	      g.drawString("Bank: " + mycash, 51, 20, Graphics.TOP|Graphics.HCENTER );
	      g.drawString("Bet: " + mybet, 51, 23+fontheight, Graphics.TOP|Graphics.HCENTER );

	// button active code
	      if ( menuSelection == 0 )
	      {
		// Both buttons come from one image. Drawing it at x=12 under a clip that starts at 49
		// shows the part 37 pixels further in.
		g.setClip ( 5, height-16, 37, 11 );
		g.drawImage( buttons, 5, height-16, Graphics.TOP|Graphics.LEFT  );
	      }
	      else if ( menuSelection == 1 )
	      {
		g.setClip ( 49, height-16, 37, 11 );
		g.drawImage( buttons, 12, height-16, Graphics.TOP|Graphics.LEFT  );
	      }
	      else // rectangle
	      {
		// draw the selection rectangle
		g.drawRoundRect( 104, 34, 15, 47, 4, 4 );
	      }
	    }

	    // draw sidelights
	    g.setClip ( 2, 2, 13, 44 );
	    g.drawImage( sidelights, -12, 2, Graphics.TOP|Graphics.LEFT );

	    g.setClip ( 88, 2, 13, 44 );
	    g.drawImage( sidelights, 76, 2, Graphics.TOP|Graphics.LEFT );
	}
	// Asks the platform to call paint, which copies the finished image.
	repaint();
  }

  /**
   * Handles keys by screen, in this order: intro, option menu, loan notice, idle machine,
   * mini-game, waitress. Keys during the arm, reel and win animations do nothing.
   */
  protected void keyPressed( int keyCode )
  {
      // Any key skips the intros. stop cancels the pending tick so it cannot move on to intro_2
      // afterwards.
      if ( status == status_intro || status == status_intro_2)
      {
	  stop(); status = status_done;
	  showOptions = true;
	  SetMenuScreenType();
	  gpaint();
      }
      else if ( showOptions )
      {
	// Payouts and help only scroll, moving menuStart within 1 and the last full window.
	if ( showPayouts || showRules )
	{
	  if ( getGameAction(keyCode) == UP && menuStart > 1 )
	  {
	    menuStart--;
	    gpaint();
	  }
	  else if ( getGameAction(keyCode) == DOWN && menuStart + menuLines <= menuLength )
	  {
	    menuStart++;
	    gpaint();
	  }
	}
	else
	{
	  // Moves the highlight and shifts the window one line when the highlight would leave it.
	  if ( getGameAction(keyCode) == UP && menuSelection > 1 )
	  {
	    menuSelection--;
	    if ( menuSelection < menuStart )
	      menuStart--;
	    gpaint();
	  }
	  else if ( getGameAction(keyCode) == DOWN && menuSelection < menuLength )
	  {
	    menuSelection++;
	    if ( menuSelection >= menuStart + menuLines )
	      menuStart++;
	    gpaint();
	  }
	}

	// The help list is swapped back for the option menu. The highlight is then set to Help, since
	// SetMenuScreenType resets it to 1.
	if ( showRules )
	{
	  if ( keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	  {
	    showRules = false;
	    SetMenuScreenType();
	    menuSelection = 3;
	    gpaint();
	  }
	}
	else if ( showPayouts )
	{
	  if ( keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	  {
	    showPayouts = false;
	    SetMenuScreenType();
	    menuSelection = 2;
	    gpaint();
	  }
	}
	else // just regular menu
	{
	  if ( keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	    keyCode = '0' + menuSelection;
	  if ( keyCode == '1' )
	  {
	    showOptions = false;
	    menuSelection = 0;
	    gpaint();
	  }
	  else if ( keyCode == '2' )
	  {
	    showPayouts = true;
	    SetMenuScreenType();
	    gpaint();
	  }
	  else if ( keyCode == '3' )
	  {
	    showRules = true;
	    SetMenuScreenType();
	    gpaint();
	  }
	  else if ( keyCode == '4' )
	  {
	    showSlut = !showSlut;
	    menuStringArray[3] = "4. " + (showSlut?"Waitress: ON":"Waitress: OFF");
	    gpaint();
	  }
	  else if ( keyCode == '5' )
	  {
	    // Exiting goes through the Slots object passed to the constructor.
	    slots.midletExit();
	  }
	}
      }
      else if ( showLoan )
      {
	// Closing the loan notice returns to the idle machine.
	if ( keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	{
	  showLoan = false;
	  gpaint();
	}
      }
      else if ( status == status_done )
      {
	// '*' opens the option menu from the idle machine.
	if ( keyCode == '*' )
	{
	  showOptions = true;
	  SetMenuScreenType();
	  gpaint();
	}
	else if ( keyCode == 	LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	{
	  // Selection 2 is the arm. The bet button cycles the bet 10, 20, 30, 10. The max-bet button
	  // sets 30 and spins at once.
	  if ( menuSelection == 2 )
	    Spin();
	  else if ( menuSelection == 0 )
	  {
	    mybet += 10; if ( mybet > 30 )
	      mybet = 10;
	  }
	  else
	  {
	    // Painting first shows the new bet before Spin deducts it.
	    mybet = 30;
	    gpaint();
	    Spin();
	  }
	  gpaint();
	}
	else if ( getGameAction(keyCode) == LEFT )
	{
	  // LEFT and RIGHT cycle the highlight through bet button, max-bet button and arm, wrapping at
	  // both ends.
	  if ( menuSelection == 0 )
	    menuSelection = 2;
	  else
	    menuSelection--;
	  gpaint();
	}
	else if ( getGameAction(keyCode) == RIGHT )
	{
	  if ( menuSelection == 2 )
	    menuSelection = 0;
	  else
	    menuSelection++;
	  gpaint();
	}
      }
      else if ( status == status_minigame )
      {
	// Keys are ignored while a dig result is on screen; updateAnims clears the message.
	if ( mapMessage != null )
	  return;

	if ( keyCode == LEFT_SOFTKEY || getGameAction(keyCode) == FIRE )
	{
	  // Stopping the timer freezes the highlight on the square being dug.
	  stop();
	  // Undug sand is marked dug and shown for 1000 ms, after which updateAnims moves the
	  // highlight and play continues.
	  if ( mapSpots[framecounter] == 0 )
	  {
	    mapSpots[framecounter] = 1;
	    mapMessage = "Nothing";
	    go(1000);
	  }
	  else if ( mapSpots[framecounter] == 1 )
	  {
	    // An already dug square gives no result; the timer restarts and the highlight moves on.
	    go(750);
	  }
	  else
	  {
	    if ( mapSpots[framecounter] == 2 )
	    {
	      // found pot of gold
	      winAmount = 5000;
	      // The gold is credited now. With winDec 250 the later win display moves it in 20 steps
	      // and ends at frame 30.
	      mycash += winAmount;
	      winDec = 250;
	      mapMessage = "You've found";
	    }
	    else
	      mapMessage = "Pirates";

	    // Gold or pirates end the mini-game, so a fresh map is laid out at once for the next one,
	    // the same way genIntroSequence does.
	    for ( int i=0; i<15; i++ )
	      mapSpots[i] = 0;

	    mapSpots[Math.abs(random.nextInt()) % 15] = 2; // place X

	    int placedPirates = 0;
	    int pirateLocation = 0;

	    while ( placedPirates < 3 )
	    {
	      pirateLocation = Math.abs(random.nextInt()) % 15;
	      if ( mapSpots[pirateLocation] == 0 )
	      {
		mapSpots[pirateLocation] = 3;
		placedPirates++;
	      }
	    }

	    // The result shows for 2000 ms before updateAnims goes on to the win display or the idle
	    // machine.
	    go(2000);

	  }
	}
      }
      else if ( status == status_slut )
      {
	// Any key closes the waitress screen early; stop cancels its 5000 ms tick.
	stop();
	status = status_done;
	gpaint();
      }
  }

    /**
     * Draws three rows of one reel into its 24x36 window at x 13, 40 or 67, with a 16-pixel step
     * between symbols.
     */
    private void drawReel( Graphics g, int reel )
    {
      int offset = 13;

      if ( reel == 1 )
	offset = 40;
      else if ( reel == 2 )
	offset = 67;

      g.setClip ( offset, 65, 24, 36);
      // A half-stopped reel draws its symbols at y 65, 81 and 97. A normal reel uses 59, 75 and
      // 91, so the middle symbol is centred and the outer ones are cut by the clip.
      if ( halfReel[reel] )
      {
	  g.drawImage( getReelImage(getFruit(reel, -1)), offset, 65, Graphics.TOP|Graphics.LEFT );
	  g.drawImage( getReelImage(getFruit(reel, 0)), offset, 65+16, Graphics.TOP|Graphics.LEFT );
	  g.drawImage( getReelImage(getFruit(reel, 1)), offset, 65+32, Graphics.TOP|Graphics.LEFT );
      }
      else
      {
	  g.drawImage( getReelImage(getFruit(reel, -1)), offset, 59, Graphics.TOP|Graphics.LEFT );
	  g.drawImage( getReelImage(getFruit(reel, 0)), offset, 65+10, Graphics.TOP|Graphics.LEFT );
	  g.drawImage( getReelImage(getFruit(reel, 1)), offset, 65+26, Graphics.TOP|Graphics.LEFT );
      }
    }

    /**
     * Returns the symbol code offset rows from the reel's middle. Offsets of -1 to 1 need only one
     * wrap step: offset -1 at index 0 gives index 29, and offset +1 at index 29 gives index 0.
     */
    private int getFruit( int reel, int offset )
    {
      int reelPosition = centerReel[reel] + offset;

      if ( reelPosition < 0 ) // wrap from bottom to top
	reelPosition = reels[reel].length - 1;

      else if ( reelPosition >= (reels[reel].length) ) // wrap from top to bottom
	reelPosition = 0;
      return reels[reel][reelPosition];
    }

    /**
     * Codes match payoutVals rows minus one: 1 map, 2 chest, 3 to 5 coins, 6 flag, and anything
     * else, in practice 7, pirate.
     */
    private Image getReelImage( int fruit )
    {
      switch (fruit)
      {
	case 0x01 : return map;
	case 0x02 : return chest;
	case 0x03 : return coin_03;
	case 0x04 : return coin_02;
	case 0x05 : return coin_01;
	case 0x06 : return flag;
	default : return pirate;
      }
    }

    /**
     * Large symbols for the mini-game background. All but the map are loaded from resources on
     * each call.
     */
    private Image getBigReelImage( int fruit )
    {
      switch (fruit)
      {
	case 0x01 : return bg_map;
	case 0x02 : return getImage( "/bg_coin_03.png");
	case 0x03 : return getImage( "/bg_sil_coin_02.png");
	case 0x04 : return getImage( "/bg_coin_01.png");
	case 0x05 : return getImage( "/bg_flag.png");
	case 0x06 : return getImage( "/bg_chest.png");
	default : return getImage( "/bg_pirate.png");
      }
    }

    /**
     * A map line gives no money and only starts the mini-game. Any other line adds its payout for
     * the current bet, for example code 6 at bet 30 adds payoutVals[5][2] = 150.
     */
    private void WinVal( int thisFruit )
    {
      if ( thisFruit == 0x01 )
	hasMiniGame = true;
      else
	winAmount += payoutVals[thisFruit-1][(mybet/10)-1];
    }

    /**
     * Checks the five lines, adds up their payouts, and when anything was won credits the bank and
     * starts the win display. It returns whether that display was started.
     */
    private boolean HasWon()
    {
      // Guards against being run again during the win display or the intros.
      if ( status == status_won || status == status_intro || status == status_intro_2 )
	return false;

      // find a winline
      winAmount = 0;
      winLine[0] = false;
      winLine[1] = false;
      winLine[2] = false;
      winLine[3] = false;
      winLine[4] = false;

      // A half-stopped reel voids the whole spin after the line flags are cleared, so no stale win
      // lines are drawn.
      if ( halfReel[0] == true || halfReel[1] == true || halfReel[2] == true )
	return false;

      int tempWin;
      // The middle symbol of the centre reel is shared by the centre line and both diagonals.
      tempWin = getFruit(1,0);
      // center horizontal line
      if ( tempWin == getFruit(0,0) && tempWin == getFruit(2,0) )
      {
	winLine[0] = true;
	WinVal( tempWin );
      }
      // top left bottom right
      if ( tempWin == getFruit(0,-1) && tempWin == getFruit(2,1) )
      {
	winLine[1] = true;
	WinVal( tempWin );
      }
      // bottom left top right
      if ( tempWin == getFruit(0,1) && tempWin == getFruit(2,-1) )
      {
	winLine[2] = true;
	WinVal( tempWin );
      }
      // top horizontal line
      tempWin = getFruit(1,-1);
      // The top and bottom lines each compare their own row of the centre reel.
      if ( tempWin == getFruit(0,-1) && tempWin == getFruit(2,-1) )
      {
	winLine[3] = true;
	WinVal( tempWin );
      }
      // bottom horizontal line
      tempWin = getFruit(1,1);
      if ( tempWin == getFruit(0,1) && tempWin == getFruit(2,1) )
      {
	winLine[4] = true;
	WinVal( tempWin );
      }

      // A spin that shows only maps still enters the win display, which shows MINI-GAME, so the
      // mini-game can follow.
      if ( winAmount > 0 || hasMiniGame )
      {
	// display the win
	status = status_won;
	framecounter = 0;
	mycash += winAmount;
	// Picks how fast the win counts up. For example 2100 gets winDec 100; gpaint finishes counting
	// at frame 26, and updateAnims ends the display at frame 31.
	if ( winAmount < 51 )
	  winDec = 5;
	else if ( winAmount < 101 )
	  winDec = 10;
	else if ( winAmount < 251 )
	  winDec = 25;
	else if ( winAmount < 501 )
	  winDec = 50;
	else
	  winDec = 100;

	go( animtimer );

	return true;
      }
      return false;
    }

    /**
     * Performs one animation step for the current status and repaints. A step continues the
     * animation only by calling go. Otherwise the timer stays idle until a key or another call
     * starts it.
     */
    public void updateAnims()
    {
      if ( status == status_spin )
      {
	// update arm
	framecounter++;
	// The arm runs frames 0 to 4, then the reel animation starts again from frame 0.
	if ( framecounter == 5 )
	{
	  framecounter = 0;
	  status = status_spin_reel;
	}

	go( animtimer );
      }
      else if ( status == status_spin_reel )
      {

	// reels stopped
	if ( framecounter ==  8 )
	{
	  // Frame 8 is the last reel frame, and the outcome is judged now.
	  framecounter = 0;
	  // When HasWon is true it has already switched to the win display and scheduled the next
	  // tick.
	  if ( !HasWon() )
	  {
	    status = status_done;
	    // A bank below the smallest bet triggers the loan of 5000 and its notice.
	    if ( mycash < 10 )
	    {
	      showLoan = true;
	      mycash += 5000;
	    }
	  }
	}
	else
	{
	  framecounter++;
	  go( animtimer );
	}

      }
      else if ( status == status_won )
      {
	framecounter++;
	// Ends ten frames after the count-up could finish: winDec*frame must reach the win plus
	// 10*winDec. For a map-only win of 0 with winDec 5 that is frame 10.
	if ( winDec * framecounter >= winAmount + (10*winDec) )
	{
	  framecounter = 0; winAmount = 0;
	  // A pending mini-game runs first. Its gold, if found, comes back through status_won with
	  // winAmount set, and hasMiniGame is false by then.
	  if ( hasMiniGame )
	  {
	    hasMiniGame = false; status = status_minigame;
	    go( 750 );
	  }
	  else
	  {
	    // A remainder of 0, 1 or 2 out of 0..9 shows the waitress, about three wins in ten.
	    if ( showSlut && Math.abs( random.nextInt() % 10 ) < 3 )
	    {
	      status = status_slut;
	      go( 5000 ); // show slut
	    }
	    else
	      status = status_done;
	  }
	}
	else
	  go( 300 );
      }
      else if ( status == status_minigame )
      {
	// While no result is shown, the highlight jumps to a random square that is not dug sand. Gold
	// and pirate squares are never marked dug, so such a square always exists and the loop ends.
	if ( mapMessage == null )
	{
	  // move the selection to a square not dug yet
	  boolean pickSquare = true;
	  int chosenSpot;
	  while ( pickSquare )
	  {
	    chosenSpot = Math.abs(random.nextInt()) % 15;
	    if ( mapSpots[chosenSpot] != 1 )
	    {
	      framecounter = chosenSpot;
	      pickSquare = false;
	    }
	  }
	  go( 750 );
	}
	else
	{
	  // Gold and pirates end the mini-game; "Nothing" keeps it running.
	  if ( mapMessage != "Nothing" ) // found the gold or the pirates
	  {
	    framecounter = 0;
	    // show win info if have money
	    if ( winAmount > 0 )
	    {
	      status = status_won;
	      go( animtimer );
	    }
	    else
	    {
	      status = status_done;
	      if ( mycash < 10 )
	      {
		showLoan = true;
		mycash += 5000;
	      }
	    }
	  }
	  else
	    go(750);      // hit some sand, keep playing
	  // Clearing the message lets keys and the highlight move again on the next step.
	  mapMessage = null;
	}
      }
      else if ( status == status_intro )
      {
	// Second intro screen, then the option menu after 3500 ms.
	status = status_intro_2;
	go( 3500 );
      }
      else if ( status == status_intro_2 )
      {
	// After the intros the option menu opens directly; no further tick is scheduled.
	status = status_done;
	showOptions = true;
	SetMenuScreenType();
      }
      else if ( status == status_slut )
      {
	// The waitress screen times out to the idle machine.
	status = status_done;
      }
      // Every step ends with a redraw of the new state.
      gpaint();
    }
}
