/*
 * Defines RD, ND and NP, along with their short aliases -|, |- and |, as PostScript procedures
 * built from standard operators. A call to install puts six executable arrays into the target
 * dictionary, one for each name and alias. Each array logs a warning the first time it runs and
 * then executes its operator sequence.
 */
package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.font.type1.msg.Type1FontMessages;
import com.belsatro.jadice.format.ps.internal.objects.PSArrayObject;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

public class Type1FallbackOperators {

    private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(Type1FallbackOperators.class);
    
    private Type1FallbackOperators() {
    }

    public enum OperationType {
      /**
       * RD, for example, becomes the procedure {string currentfile exch readstring pop}, which
       * reads the given number of bytes from the current file into a new string; ND and NP apply
       * noaccess before their def or put.
       */
      RD("-|", "string", "currentfile", "exch", "readstring", "pop"), ND("|-", "noaccess", "def"), NP("|", "noaccess", "put");

        private String alternate;

        private String[] operators;

        private OperationType(String alternate, String... operators) {
            this.alternate = alternate;
            this.operators = operators;
        }

        public String getAlternate() {
            return alternate;
        }

        public String[] getOperators() {
            return operators;
        }
    }

    public final static void install(PSDictionaryObject target) {
        for (OperationType op : OperationType.values()) {
            // The name and its alias get separate arrays, so each of them emits its own warning.
            buildAndRegister(target, PSUtils.getNameFromString(op.name()), op.getOperators());
            buildAndRegister(target, PSUtils.getNameFromString(op.getAlternate()), op.getOperators());
        }
    }

    private static void buildAndRegister(PSDictionaryObject target, PSNameObject name, String[] operators) {
        // The capacity matches the operator count; the array is made executable so that looking up
        // the name runs it as a procedure instead of pushing it.
        final PSArrayObject operatorArray = new WarningOperatorArray(operators.length, name);
        for (String operator : operators) {
            operatorArray.add(PSUtils.getNameFromString(operator));
        }
        operatorArray.makeExecutable();
        target.addEntry(name, operatorArray);
    }

    private final static class WarningOperatorArray extends PSArrayObject {

        /**
         * This flag belongs to each array, so the warning appears at most once per array instance,
         * which means once for each of the six names registered by an install call.
         */
        private boolean warningEmitted;

        private final PSNameObject        name;

        private WarningOperatorArray(int capacity, PSNameObject name) {
            super(capacity);
            this.name = name;
        }

        @Override
        public void execute(IPostscriptInterpreter interpreter) throws PostscriptException {
            if (!warningEmitted) {
                log.warn(Type1FontMessages.USING_UNDECLARED_OPERATOR, name.getName());
                warningEmitted = true;
            }
            super.execute(interpreter);
        }
    }
}
