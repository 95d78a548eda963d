/*
 * Checks that ParameterInjector sets @Parameter setters on a target from a name lookup function,
 * converting strings to enum constants and ints. A parameter's name comes from its setter, as mode
 * for setMode, unless the annotation names one. A required parameter the lookup lacks makes inject
 * throw IllegalArgumentException. A missing optional one leaves the field as it was.
 */
package com.belsatro.util.swing.action.injection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterInjectorTest {
	public enum Mode {
		FIT, FIT_WIDTH
	}

	public static class Target {
		Mode mode;
		int count;
		String label = "unset";

		@Parameter
		public void setMode(Mode mode) {
			this.mode = mode;
		}

		@Parameter(name = "n")
		public void setCount(int count) {
			this.count = count;
		}

		@Parameter(optional = true)
		public void setLabel(String label) {
			this.label = label;
		}
	}

	@Test
	public void convertsStringsToEnumAndInt() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("mode", "FIT_WIDTH");
		// The surrounding spaces are dropped in conversion, giving 42.
		values.put("n", " 42 ");
		Target target = new Target();
		ParameterInjector.create(Target.class).inject(target, values::get);
		assertEquals(Mode.FIT_WIDTH, target.mode);
		assertEquals(42, target.count);
		assertEquals("optional parameter left alone", "unset", target.label);
	}

	@Test
	public void missingRequiredParameterIsRefused() throws Exception {
		try {
			ParameterInjector.create(Target.class).inject(new Target(), name -> name.equals("n") ? "1" : null);
			fail();
		} catch (IllegalArgumentException expected) {
			// "mode" is required
		}
	}
}
