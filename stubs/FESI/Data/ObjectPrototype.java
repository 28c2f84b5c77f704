// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

import FESI.Interpreter.Evaluator;

/**
 * FESI's ObjectPrototype: a
 * plain object, used as a prototype.
 */
public class ObjectPrototype extends ESObject
{
	public ObjectPrototype(ESObject prototype, Evaluator evaluator)
	{
		super(prototype, evaluator);
	}
}
