package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputAndMathTest {

	@Test
	public void multiTapQueuesDigitsAndMappedKeysWithTheirMode() {
		MultiTapInput input = new MultiTapInput("^^abc^def^ghi^jkl^mno^pqrs^tuv^wxyz");
		assertEquals('\b', input.readChar());
		input.pressKey('5');
		input.pressKey(-8);
		input.pressLetterKey(GameDriver.LEFT);
		assertEquals('5', input.readChar());
		assertEquals(0, input.lastMode);
		assertEquals('\u0003', input.readChar());
		assertEquals(1, input.lastMode);
		assertFalse(input.hasPending);

		input.inputEnabled = false;
		input.pressKey('1');
		input.letterMode = false;
		input.pressLetterKey('1');
		assertFalse(input.hasPending);
	}

	@Test
	public void multiTapQueueIsARingOfSixty() {
		MultiTapInput input = new MultiTapInput("^^abc^def^ghi^jkl^mno^pqrs^tuv^wxyz");
		for (int i = 0; i < 70; i++) {
			input.pressKey('0' + i % 10);
			assertEquals('0' + i % 10, input.readChar());
		}
		assertFalse(input.hasPending);
	}

	@Test
	public void tokenizerKeepsInnerEmptyFieldsAndDropsATrailingOne() {
		Tokenizer tokens = new Tokenizer("a,,b,", ',');
		assertEquals(3, tokens.countTokens());
		assertEquals("a", tokens.nextToken());
		assertEquals("", tokens.nextToken());
		assertEquals(1, tokens.tokenCount);
		assertEquals(3, tokens.countTokens());
		assertEquals("b", tokens.nextToken());
		assertFalse(tokens.hasMoreTokens());
		assertEquals(0, new Tokenizer("", ',').countTokens());
	}

	@Test
	public void fixedPointParsesRoundsAndComputes() {
		assertEquals(10240, FixedMath.parseFixed("2.5"));
		assertEquals(-2048, FixedMath.parseFixed("-0.5"));
		assertEquals(FixedMath.toFixed(7), FixedMath.parseFixed("7"));
		assertEquals(3, FixedMath.roundToInt(10240));
		assertEquals(-3, FixedMath.roundToInt(-10240));
		assertEquals(-1, FixedMath.roundToInt(-FixedMath.ONE));
		assertEquals(0, FixedMath.roundToInt(-1638));
		assertEquals(FixedMath.toFixed(6), FixedMath.multiply(FixedMath.toFixed(3), FixedMath.toFixed(2)));
		assertEquals(6144, FixedMath.divide(FixedMath.toFixed(3), FixedMath.toFixed(2)));
		assertTrue(Math.abs(FixedMath.sqrt(FixedMath.toFixed(16)) - FixedMath.toFixed(4)) < 8);
		assertEquals(FixedMath.ONE, FixedMath.sin(FixedMath.degreesToAngle(90)));
		assertEquals(-FixedMath.ONE, FixedMath.sin(FixedMath.degreesToAngle(270)));
		assertEquals("100.5 degrees as 79.5", FixedMath.sin(5677), FixedMath.sin(7176));
		assertTrue("180.3 degrees", FixedMath.sin(12874) < 0);
		assertTrue(Math.abs(FixedMath.cos(FixedMath.degreesToAngle(180)) + FixedMath.ONE) < 8);
	}
}
