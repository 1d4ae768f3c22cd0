/*
 * Builds a JavaScript transform function that copies values between JSON paths of an MQTT payload.
 * buildTransformScript turns each instruction into a quoted source and destination pair, joins the
 * pairs into a JavaScript array literal and formats that literal into the template. The script
 * strips a leading '$.' from each path, walks the source segments through the incoming payload,
 * creates missing objects along the destination path and sets its last segment. It then replaces
 * the payload with the new object.
 */
package app.writing;

import com.hivemq.persistence.mappings.fieldmapping.Instruction;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TransformScriptFactory {

    /*
     * JavaScript transform that copies the value at each source JSON path of the payload to its destination
     * path in a new payload. '%s' takes the list of [source, destination] path pairs.
     */
    public final static String TRANSFORM_SCRIPT_TEMPLATE =
            "function transform(publish, context) {\n" +
            "    const conversions = %s.map(jsonpaths => jsonpaths.map(path => path.replace(/^\\$\\./, '')));\n" +
            "    const newPayload = {};\n" +
            "\n" +
            "    for (const [fromPath, toPath] of conversions) {\n" +
            "        const inSegments = fromPath.split('.');\n" +
            "        const outSegments = toPath.split('.');\n" +
            "        let newObject = newPayload;\n" +
            "        const inValue = inSegments.reduce((obj, segment) => obj[segment], publish.payload);\n" +
            "        for (const outSegment of outSegments.slice(0, outSegments.length - 1)) {\n" +
            "            console.log(outSegment, newObject, newObject[outSegment]);\n" +
            "            newObject[outSegment] ??= {};\n" +
            "            newObject = newObject[outSegment];\n" +
            "        }\n" +
            "        newObject[outSegments[outSegments.length - 1]] = inValue;\n" +
            "    }\n" +
            "    publish.payload = newPayload;\n" +
            "    return publish;\n" +
            "};\n";

    public static String buildTransformScript(@NotNull final List<Instruction> instructions) {
        // Two instructions give a literal such as [['$.a.b','x'],['$.c','y.z']]; an empty list
        // gives [], which produces an empty payload.
        final String conversions = instructions.stream()
                .map(instruction -> String.format("['%s','%s']",
                        escapeJsString(instruction.sourceFieldName()),
                        escapeJsString(instruction.destinationFieldName())))
                .collect(Collectors.joining(",", "[", "]"));
        return String.format(TRANSFORM_SCRIPT_TEMPLATE, conversions);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(final String value) {
        if (value == null) {
            return "null";
        }
        // Backslashes are doubled first, so the backslashes added before quotes and line breaks
        // are not doubled again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
