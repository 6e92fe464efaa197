/*
 * Splits the character stream into tokens for the display-hint parser. getNextToken starts a token
 * on the shared input stream and first tries the single-character literal kinds in
 * jjMoveStringLiteralDfa0_0. Any other character is handed to the small state machine in
 * jjMoveNfa_0, which can extend kind 1 over a run of characters and matches kind 9 as one
 * character. jjFillToken then builds the Token from jjmatchedKind and the stream positions, and
 * unmatched input throws TokenMgrError. All fields are static, so only one instance may be
 * constructed until ReInit resets the shared state.
 */
package hmi.network.mib.displayHint;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class DisplayHintParserTokenManager implements DisplayHintParserConstants {

	/** Debug output. */
	public  static PrintStream debugStream = System.out;
	/** Set debug output. */
	public static void setDebugStream(PrintStream ds)
	{
		debugStream = ds;
	}
	/**
	 * Returns -1 for every position, so jjStartNfa_0 would start the state machine from a state
	 * that no case handles.
	 */
	private static final int jjStopStringLiteralDfa_0(int pos, long active)
	{
		switch (pos)
		{
			default :
				return -1;
		}
	}

	private static final int jjStartNfa_0(int pos, long active)
	{
		return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active), pos + 1);
	}

	/**
	 * Records the matched kind and position and returns pos + 1, so the caller's curPos counts the
	 * characters consumed.
	 */
	private static int jjStopAtPos(int pos, int kind)
	{
		jjmatchedKind = kind;
		jjmatchedPos = pos;
		return pos + 1;
	}

	/**
	 * Each case maps one character to a kind whose fixed image is listed in jjstrLiteralImages,
	 * and the token ends after that single character.
	 */
	private static int jjMoveStringLiteralDfa0_0()
	{
		switch(curChar)
		{
			case 45:
			return jjStopAtPos(0, 2);
			case 97:
			return jjStopAtPos(0, 3);
			case 98:
			return jjStopAtPos(0, 6);
			case 100:
			return jjStopAtPos(0, 5);
			case 111:
			return jjStopAtPos(0, 7);
			case 116:
			return jjStopAtPos(0, 4);
			case 120:
			return jjStopAtPos(0, 8);
			default :
			// Characters without a literal case are tried by the state machine from start state 1
			// at position 0.
			return jjMoveNfa_0(1, 0);
		}
	}

	/**
	 * jjstateSet is used as two halves, [0,2) and [2,4): states of the current round are read from
	 * one half, and jjCheckNAdd writes successors into the other.
	 */
	private static int jjMoveNfa_0(int startState, int curPos)
	{
		int startsAt = 0;
		jjnewStateCnt = 2;
		int i = 1;
		jjstateSet[0] = startState;
		// 0x7fffffff means no kind has matched in this round; a smaller kind number is preferred
		// when two match.
		int kind = 0x7fffffff;
		for (;;)
		{
			// jjrounds[state] == jjround marks a state already queued for this character, and when
			// the counter is about to overflow all marks are reset.
			if (++jjround == 0x7fffffff)
				ReInitRounds();
			// Characters below 64 are tested as one bit of a 64-bit mask, 64 to 127 by their low
			// six bits, and no state accepts characters from 128 up.
			if (curChar < 64)
			{
				long bit = 1L << curChar;
				do
					switch(jjstateSet[--i])
					{
						// State 0 queues itself again on every accepted character, which is how a
						// kind-1 match grows one character per round.
						case 0:
						if ((0x3ff000000000000L & bit) == 0L)
							break;
						kind = 1;
						jjCheckNAdd(0);
						break;
						case 1:
						// From the start state, a character in the first mask begins kind 1 and
						// moves to state 0, while a character in the second mask gives kind 9 with
						// no successor.
						if ((0x3ff000000000000L & bit) != 0L)
						{
							if (kind > 1)
								kind = 1;
							jjCheckNAdd(0);
						}
						else if ((0x400500100000000L & bit) != 0L)
						{
							if (kind > 9)
								kind = 9;
						}
						break;
						default : break;
					}
				while(i != startsAt);
			}
			else if (curChar < 128)
			{
				long bit = 1L << (curChar & 077);
				do
					switch(jjstateSet[--i])
					{
						case 1:
						if ((0x7fffffe07fffffeL & bit) != 0L)
							kind = 9;
						break;
						default : break;
					}
				while(i != startsAt);
			}
			else
			{
				int i2 = (curChar & 0xff) >> 6;
				long l2 = 1L << (curChar & 077);
				do
					switch(jjstateSet[--i])
					{
						default : break;
					}
				while(i != startsAt);
			}
			// The last recorded position wins, so the longest match is kept.
			if (kind != 0x7fffffff)
			{
				jjmatchedKind = kind;
				jjmatchedPos = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// Swaps the halves and stops once no successor was queued. For a three-character
			// kind-1 run followed by a non-matching character, this returns curPos 4 with
			// jjmatchedPos 2.
			if ((i = jjnewStateCnt) == (startsAt = 2 - (jjnewStateCnt = startsAt)))
				return curPos;
			try
			{
				// A read failure ends the match with the characters read so far.
				curChar = DisplayHintParserTokenManager.input_stream.readChar();
			}
			catch(java.io.IOException e)
			{
				return curPos;
			}
		}
	}
	/** Token literal values. */
	public static final String[] jjstrLiteralImages = {
			"", null, "-", "a", "t", "d", "b", "o", "x", null, 
	};

	/** Lexer state names. */
	public static final String[] lexStateNames = {
	  "DEFAULT",
	};

	/** Lex State array. */
	public static final int[] jjnewLexState = {
	  -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	};
	static final long[] jjtoToken = {
			0x3ffL, 
	};
	static final long[] jjtoSkip = {
			0x0L, 
	};
	static final long[] jjtoSpecial = {
			0x0L, 
	};
	static final long[] jjtoMore = {
			0x0L, 
	};
	/** Input stream. */
	protected  static SimpleCharStream input_stream;

	/**
	 * One round mark per state, and room for two states in each half of jjstateSet.
	 */
	private static final int[] jjrounds = new int[2];
	private static final int[] jjstateSet = new int[4];
	private static final StringBuilder jjimage = new StringBuilder();
	private static StringBuilder image = jjimage;
	private static int jjimageLen;
	private static int lengthOfMatch;
	protected static int curChar;
	/** Constructor. */ 
	public DisplayHintParserTokenManager(SimpleCharStream stream){


		// The state is static, so a second construction is refused unless ReInit is used instead.
		if (input_stream != null)
			throw new TokenMgrError("ERROR: Second call to constructor of static lexer. You must use ReInit() to initialize the static variables.", TokenMgrError.STATIC_LEXER_ERROR);

		input_stream = stream;
	}

	/** Constructor. */
	public DisplayHintParserTokenManager(SimpleCharStream stream, int lexState){
		ReInit(stream);
		SwitchTo(lexState);
	}

	/** Reinitialise parser. */ 
	public static void ReInit(SimpleCharStream stream)
	{


		jjnewStateCnt = 0;
		jjmatchedPos = 0;
		curLexState = defaultLexState;
		input_stream = stream;
		ReInitRounds();
	}

	private static void ReInitRounds()
	{
		int i;
		// jjround starts one above every jjrounds entry, so no state counts as already queued.
		jjround = 0x80000001;
		for (i = 2; i-- > 0;)
			jjrounds[i] = 0x80000000;
	}

	/** Reinitialise parser. */
	public static void ReInit(SimpleCharStream stream, int lexState)
	{
		ReInit(stream);
		SwitchTo(lexState);
	}

	/** Switch to specified lex state. */
	public static void SwitchTo(int lexState)
	{
		// Only state 0 (DEFAULT) exists, so any other value is rejected.
		if (lexState >= 1 || lexState < 0)
			throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
		else
			curLexState = lexState;
	}

	protected static Token jjFillToken()
	{
		final Token t;
		final String curTokenImage;
		final int beginLine;
		final int endLine;
		final int beginColumn;
		final int endColumn;
		// Kinds 1 and 9 have a null image, so their text is taken from the stream.
		String im = jjstrLiteralImages[jjmatchedKind];
		curTokenImage = (im == null) ? input_stream.GetImage() : im;
		beginLine = input_stream.getBeginLine();
		beginColumn = input_stream.getBeginColumn();
		endLine = input_stream.getEndLine();
		endColumn = input_stream.getEndColumn();
		t = Token.newToken(jjmatchedKind, curTokenImage);

		t.beginLine = beginLine;
		t.endLine = endLine;
		t.beginColumn = beginColumn;
		t.endColumn = endColumn;

		return t;
	}

	static final int[] jjnextStates = {
			0, 
	};

	/** Lex State. */
	static int curLexState = 0;

	/** Default lex state. */
	static int defaultLexState = 0;
	static int jjnewStateCnt;
	static int jjround;
	static int jjmatchedPos;
	static int jjmatchedKind;

	/** Get the next Token. */ 
	public static Token getNextToken() 
	{
		Token matchedToken;
		int curPos = 0;

		try   
		{
			curChar = input_stream.BeginToken();
		}
		catch(Exception e)
		{
			// If BeginToken throws, a kind-0 token is returned whose image is the empty entry of
			// jjstrLiteralImages.
			jjmatchedKind = 0;
			jjmatchedPos = -1;
			matchedToken = jjFillToken();

			return matchedToken;
		}
		jjmatchedKind = 0x7fffffff;
		jjmatchedPos = 0;
		curPos = jjMoveStringLiteralDfa0_0();
		if (jjmatchedKind != 0x7fffffff)
		{
			// The state machine reads one character past its match. With jjmatchedPos 2 and curPos
			// 4, it backs up 1 character, while a one-character literal (curPos 1, position 0)
			// needs no backup.
			if (jjmatchedPos + 1 < curPos)
				input_stream.backup(curPos - jjmatchedPos - 1);
			matchedToken = jjFillToken();

			return matchedToken;
		}
		// No kind matched, so the error position is computed, and reading one more character tells
		// whether the input has ended.
		int error_line = input_stream.getEndLine();
		int error_column = input_stream.getEndColumn();
		String error_after = null;
		boolean EOFSeen = false;
		try { input_stream.readChar(); input_stream.backup(1); }
		catch (java.io.IOException e1) {
			EOFSeen = true;
			error_after = curPos <= 1 ? "" : input_stream.GetImage();
			if (curChar == '\n' || curChar == '\r') {
				error_line++;
				error_column = 0;
			}
			else
				error_column++;
		}
		if (!EOFSeen) {
			input_stream.backup(1);
			error_after = curPos <= 1 ? "" : input_stream.GetImage();
		}
		throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, TokenMgrError.LEXICAL_ERROR);
	}

	static void SkipLexicalActions(Token matchedToken)
	{
		switch(jjmatchedKind)
		{
			default :
			break;
		}
	}

	static void MoreLexicalActions()
	{
		jjimageLen += (lengthOfMatch = jjmatchedPos + 1);
		switch(jjmatchedKind)
		{
			default :
			break;
		}
	}

	static void TokenLexicalActions(Token matchedToken)
	{
		switch(jjmatchedKind)
		{
			default :
			break;
		}
	}

	/**
	 * Queues a state at most once per character, using the round marks.
	 */
	private static void jjCheckNAdd(int state)
	{
		if (jjrounds[state] != jjround)
		{
			jjstateSet[jjnewStateCnt++] = state;
			jjrounds[state] = jjround;
		}
	}

	private static void jjAddStates(int start, int end)
	{
		do {
			jjstateSet[jjnewStateCnt++] = jjnextStates[start];
		} while (start++ != end);
	}

	private static void jjCheckNAddTwoStates(int state1, int state2)
	{
		jjCheckNAdd(state1);
		jjCheckNAdd(state2);
	}




}
