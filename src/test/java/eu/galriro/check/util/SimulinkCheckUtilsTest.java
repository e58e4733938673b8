package eu.galriro.check.util;

import static eu.galriro.check.matlab.StateflowTestModel.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.matlab.EMatlabActionEntityType;

import org.conqat.engine.commons.findings.location.QualifiedNameLocation;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.junit.jupiter.api.Test;

/** Tests of {@link SimulinkCheckUtils}. */
class SimulinkCheckUtilsTest {

	private static final QualifiedNameLocation LOCATION = new QualifiedNameLocation("Chart/A", "models/m.slx");

	/** Action code is parsed; unparsable code gives an empty result. */
	@Test
	void testParseMatlabTokens() {
		// The first child of the root is the assignment.
		assertEquals(EMatlabActionEntityType.ASSIGNMENT, SimulinkCheckUtils
				.parseMatlabTokens(scan("x = u + 1;"), LOCATION).orElseThrow().getChildren().getFirst().getType());
		// A parse error gives an empty Optional instead of throwing.
		assertTrue(SimulinkCheckUtils.parseMatlabTokens(scan("x = (1 +"), LOCATION).isEmpty());
	}

	/** Model files cannot be read by the stand-in of the Simulink library. */
	@Test
	void testParseModel() {
		// An empty byte array cannot be built into a model.
		assertThrows(SimulinkModelBuildingException.class,
				() -> SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels("m.slx", new byte[0]));
	}
}
