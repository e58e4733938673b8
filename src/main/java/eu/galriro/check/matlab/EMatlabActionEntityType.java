package eu.galriro.check.matlab;

/** The types of {@link MatlabActionAstNode}s built by the {@link MatlabActionParser}. */
public enum EMatlabActionEntityType {

	/** A list of statements and their separators: the root of a parse and every block body. */
	STATEMENT_LIST,

	/** An identifier. */
	VARIABLE,

	/** A variable with a declared type; tokens are type and name. Not produced by the parser. */
	VARIABLE_WITH_TYPE,

	/** An assignment (also compound and the header of a for loop); children are left and right side. */
	ASSIGNMENT,

	/** A prefix sign, a transpose, or postfix <code>++</code>/<code>--</code>; one child. */
	UNARY_OPERATION,

	/** Binary <code>+</code>. */
	ADDITION,

	/** Binary <code>-</code>. */
	SUBTRACTION,

	/** <code>*</code> and <code>.*</code>. */
	MULTIPLICATION,

	/** <code>/ ./ \ .\</code>. */
	DIVISION,

	/** A modulo operation. Not produced by the parser (<code>mod(a, b)</code> is a function). */
	MODULO,

	/** <code>^</code> and <code>.^</code>. */
	POWER,

	/** <code>== ~= != &lt; &lt;= &gt; &gt;=</code>. */
	COMPARISON,

	/** <code>&amp;&amp; || &amp; |</code> with two children, <code>~ !</code> with one. */
	BOOL_OPERATION,

	/** A call or an index: callee, then the arguments; tokens run from the callee to the closing bracket. */
	FUNCTION,

	/** An integer number. */
	INTEGER_LITERAL,

	/** A number with a fraction, exponent or imaginary unit. */
	FLOATING_POINT_LITERAL,

	/** <code>true</code> or <code>false</code>. */
	BOOLEAN_LITERAL,

	/** A quoted string; the token keeps its quotes. */
	STRING_LITERAL,

	/** A time unit of temporal logic: <code>sec msec usec</code>. */
	TIME_LITERAL,

	/** An expression in parentheses; one child. */
	PARENTHESIS,

	/** A field access <code>a.b</code>; children are the left side and the field (a variable or parenthesis). */
	CHAIN,

	/** A range <code>a:b</code> (nested for <code>a:b:c</code>) or a lone <code>:</code> index. */
	RANGE,

	/** A matrix <code>[..]</code> or cell array <code>{..}</code>; children are the elements. */
	MATRIX,

	/** A function handle <code>@name</code> or <code>@(params) body</code>; children are the params and the body. */
	FUNCTION_HANDLE,

	/** if, for, parfor, while, switch or try through its <code>end</code>; children are headers and bodies. */
	CONTROL_STATEMENT,

	/** break, continue, return, global, persistent; <code>end</code> as index, <code>~</code> as ignored output. */
	KEYWORD_STATEMENT
}
