package de.galbevo.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExecuteCommandTest {

	@Test
	public void returnsTheExitCodeAndKeepsOutputAndErrorsApart() {
		final ExecuteCommand.StringLogger logger = new ExecuteCommand.StringLogger();
		assertEquals(3, ExecuteCommand.execute(new String[] {"sh", "-c", "echo out; echo err >&2; exit 3"}, logger));
		// Standard output ends with a finish line that names the command and its exit code;
		// standard error gets only the command's own output.
		assertEquals("out\nFinished 'sh -c echo out; echo err >&2; exit 3' with return code 3\n", logger.getOut());
		assertEquals("err\n", logger.getErr());
	}

	@Test(timeout = 10000)
	public void aCommandReadingItsInputSeesEndOfStream() {
		// cat ends only when its input is closed, so a hang here runs into the timeout.
		assertEquals(0, ExecuteCommand.execute(new String[] {"cat"}));
	}

	@Test
	public void failsWithMinusOneWhenTheCommandCannotStart() {
		// A command that cannot start yields -1 and not an exception.
		assertEquals(-1, ExecuteCommand.execute(new String[] {"/no/such/command"}));
	}
}
