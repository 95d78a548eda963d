/*
 * Implements the PostScript CMap operators as one operator class whose enum constant picks the
 * behaviour, registered in systemdict under each constant's lowercase name. begincmap turns the
 * dictionary on top of the dictionary stack into a CMap, and the mapping operators later fetch
 * that CMap with dictStackPeek and cast it, so begincmap must run before them. Each begin operator
 * replaces its entry count on the operand stack with a mark. The matching end operator pops
 * everything down to that mark, restores source order and feeds pairs or triples into the CMap.
 * usecmap links a CMap found in the resource registry, and endcmap only logs missing required
 * entries.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.format.ps.internal.IPostscriptInterpreter;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSMark;
import com.belsatro.jadice.format.ps.internal.objects.PSNameObject;
import com.belsatro.jadice.format.ps.internal.objects.PSObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.jadice.format.ps.internal.operators.PSOperator;
import com.belsatro.jadice.format.ps.internal.resource.ResourceCategoryRegistry;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.ArrayList;

public class CMapOperators
    extends PSOperator
{

  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(CMapOperators.class);

  /**
   * All CMap operators handled by this class.
   * 
   */
  public enum Type {
    BEGINBFCHAR, //
    BEGINBFRANGE,//
    BEGINCIDCHAR,//
    BEGINCIDRANGE,//
    BEGINCMAP,//
    BEGINCODESPACERANGE,//
    BEGINNOTDEFCHAR,//
    BEGINNOTDEFRANGE,//
    BEGINREARRANGEDFONT,//
    BEGINUSEMATRIX,//
    ENDBFCHAR,//
    ENDBFRANGE,//
    ENDCIDCHAR,//
    ENDCIDRANGE,//
    ENDCMAP,//
    ENDCODESPACERANGE,//
    ENDNOTDEFCHAR,//
    ENDNOTDEFRANGE,//
    ENDREARRANGEDFONT,//
    ENDUSEMATRIX,//
    USECMAP,//
    USEFONT
  };

  /**
   * Creates one instance per Type constant and binds each under the name from getName, so every
   * operator name has its own instance with a fixed behaviour.
   */
  public static final void installOps(PSDictionaryObject systemdict) {
    for (Type type : Type.values()) {
      CMapOperators operator = new CMapOperators(type);
      systemdict.addEntry(operator.getName(), operator);
    }
  }

  /**
   * Fixed at construction; it decides both the name returned by getName and the branch taken in
   * execute.
   */
  private final Type type;

  /**
   * @param type
   */
  public CMapOperators(Type type) {
    super();
    this.type = type;
  }

  /**
   * As the CMap operations are all implemented as one class with a type
   * distinction the execute is implemented by this case switch.
   * 
   * @param postscriptInterpreter
   * @throws PostscriptException
   */
  @Override
  public void execute(IPostscriptInterpreter postscriptInterpreter) throws PostscriptException {
    switch (type) {
/*
 * unsupported: only a warning is logged
 */
    case BEGINREARRANGEDFONT:
    case ENDREARRANGEDFONT:
    case USEFONT:
    case BEGINUSEMATRIX:
    case ENDUSEMATRIX:
      // These operators pop nothing, so any operands in front of them stay on the operand stack.
      LOG.warn(CMapMessages.UNSUPPORTED_OPERAND, type.name().toLowerCase());
      break;
/*
 * Cmap
 */
    case BEGINCMAP: {
      // The popped dictionary is the source the CMap is built from, and pushing the CMap in its
      // place keeps the dictionary stack depth unchanged and makes the CMap the current dictionary
      // that the mapping operators below peek at.
      PSDictionaryObject dict = postscriptInterpreter.dictStackPop();

      CMap cmap = new CMap(dict);
      postscriptInterpreter.dictStackPush(cmap);

      break;
    }
    case ENDCMAP:
      // The checks exist only to produce warnings, so they are skipped entirely when warn logging
      // is off; endcmap never pops the CMap or changes any stack.
      if (LOG.isWarnEnabled()) {
        // verify that we have a name and a type
        PSObject name = postscriptInterpreter.getObjectForKey(PSUtils
            .getPSStringFromString("CMapName"));
        // A placeholder name keeps the later warnings readable when CMapName itself is absent.
        String cmapName = null;
        if (null == name) {
          cmapName = "<<UNKNOWN>>";
          LOG.warn(CMapMessages.MISSING_REQUIRED_ENTRY, cmapName, "CMapName");
        }
        else {
          cmapName = name.toString();
        }
        // the cmap type
        PSObject cmapType = postscriptInterpreter.getObjectForKey(PSUtils
            .getPSStringFromString("CMapType"));
        if (null == cmapType) {
          LOG.warn(CMapMessages.MISSING_REQUIRED_ENTRY, cmapName, "CMapType");
        }
        // the CIDSystemInfo
        PSObject info = postscriptInterpreter
            .getObjectForKey(PSUtils.getPSStringFromString("CIDSystemInfo"));
        if (null == info) {
          LOG.warn(CMapMessages.MISSING_REQUIRED_ENTRY, cmapName, "CIDSystemInfo");
        }
      }
      break;
/*
 * define code space
 */
    case BEGINCODESPACERANGE:
/* not def stuff */
    case BEGINNOTDEFCHAR:
    case BEGINNOTDEFRANGE:
/* mapping stuff */
    case BEGINCIDCHAR:
    case BEGINCIDRANGE:
/* bf ranges */
    case BEGINBFRANGE:
    case BEGINBFCHAR:
      // All begin operators share this path, and the count operand they receive is discarded, so
      // the end operators rely only on the mark, not on the declared count.
      performBeginMappings(postscriptInterpreter);
      break;
    case ENDCODESPACERANGE:
      performEndCodeSpace(postscriptInterpreter);
      break;

/* not def stuff */
    case ENDNOTDEFRANGE:
      // sourcecode: lo hi dest
    case ENDNOTDEFCHAR:
      // sourcecode dest

      /* mapping stuff */
      // sourcecode: lo hi dest
    case ENDCIDRANGE:
      // sourcecode dest
    case ENDCIDCHAR:
      performEndMappings(postscriptInterpreter);
      break;

    case USECMAP:
      performUseCMap(postscriptInterpreter);
      break;
/* bf ranges */
    case ENDBFCHAR:
      // bf-String unicode ( ff ) or name
    case ENDBFRANGE:
      performEndBFMappings(postscriptInterpreter);
      break;
    default:
      // Reached only for a Type constant not listed in the cases above.
      throw new PostscriptException(PostscriptException.Type.UNREGISTERED, "operand "
          + type.name().toLowerCase() + "not available");
    }
  }

  @Override
  public PSNameObject getName() {
    // For example, Type.BEGINCODESPACERANGE yields the name begincodespacerange, which is also the
    // key installOps stores it under.
    return PSUtils.getNameFromString(type.name().toLowerCase());
  }

  // --------------------------------------------------------
  // operator implementation
  // --------------------------------------------------------

  /**
   * For all begin operators the entry count is removed from the opstack and a
   * mark is pushed instead.
   * 
   * @param postscriptInterpreter
   */
  protected void performBeginMappings(IPostscriptInterpreter postscriptInterpreter) {
    // The count is removed without checking its type or value; for "2 beginbfchar" the 2 is
    // dropped and a mark takes its place.
    postscriptInterpreter.operandStackPop();
    postscriptInterpreter.operandStackPush(PSMark.getInstance());
  }

  /**
   * Handles endbfrange (triples of low code, high code and destination) and
   * endbfchar (pairs of code and destination). Destinations that are neither
   * arrays (ranges only), names nor strings are skipped.
   * 
   * @param postscriptInterpreter
   */
  protected void performEndBFMappings(IPostscriptInterpreter postscriptInterpreter) {
    ArrayList<PSObject> arguments = new ArrayList<PSObject>();
    PSObject bf = null;
    // gather up all elements
    while (!(bf = postscriptInterpreter.operandStackPop()).equals(PSMark.getInstance())) {
      arguments.add(0, bf);
    }
    // An empty block adds nothing and never touches the dictionary stack.
    if (arguments.size() == 0) {
      return;
    }
    // handle the arguments array
    CMap cmap = (CMap) postscriptInterpreter.dictStackPeek();
    switch (type) {
    case ENDBFRANGE:
      // The entry count must be a multiple of three: 6 entries give two ranges, while 5 raise
      // STACKUNDERFLOW after all entries have already been popped.
      if (arguments.size() % 3 == 0) {
        int i = 0;
        while (i + 2 < arguments.size()) {
          byte[] srcCodeLow = PSUtils.getString(arguments.get(i++)).getData();
          byte[] srcCodeHigh = PSUtils.getString(arguments.get(i++)).getData();
          PSObject uniOffset = arguments.get(i++);
          // An array destination goes to its own overload, name and string destinations share
          // another, and a destination of any other type is dropped without error.
          if (uniOffset.isArray()) {
            cmap.addBaseFontRange(srcCodeLow, srcCodeHigh, PSUtils.getArray(uniOffset));
          } else if (uniOffset.isName()) {
            cmap.addBaseFontRange(srcCodeLow, srcCodeHigh, (PSStringObject) uniOffset);
          } else if (uniOffset.isString()) {
            cmap.addBaseFontRange(srcCodeLow, srcCodeHigh, (PSStringObject) uniOffset);
          }
        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "bf range definition has not enough entries.");
      }
      break;
    case ENDBFCHAR:
      // Pairs only; each code becomes a one-code range with equal low and high, so <20> <0020>
      // covers just code 0x20.
      if (arguments.size() % 2 == 0) {
        int i = 0;
        while (i + 1 < arguments.size()) {
          byte[] srcCodeLow = PSUtils.getString(arguments.get(i++)).getData();
          PSObject uniOffset = arguments.get(i++);
          if (uniOffset.isName()) {
            cmap.addBaseFontRange(srcCodeLow, srcCodeLow, (PSStringObject) uniOffset);
          } else if (uniOffset.isString()) {
            cmap.addBaseFontRange(srcCodeLow, srcCodeLow, (PSStringObject) uniOffset);
          }
        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "bf char range definition has not enough entries.");
      }
      break;
    }
  }

  /* ex. 
   * 2 begincodespacerange 
   * <00> <80>
   * <8140> <9ffc>
   * endcodespacerange
   */
  protected void performEndCodeSpace(IPostscriptInterpreter postscriptInterpreter) {
    // Unlike the other end operators, the CMap is fetched before popping, so a missing CMap fails
    // while the operands are still on the stack.
    CMap cmap = (CMap) postscriptInterpreter.dictStackPeek();
    ArrayList<PSStringObject> arguments = new ArrayList<PSStringObject>();
    PSObject bf = null;
    // gather up all elements
    while (!(bf = postscriptInterpreter.operandStackPop()).equals(PSMark.getInstance())) {
      // Each operand is converted with getString while gathering, so every entry must be
      // string-convertible.
      arguments.add(0, PSUtils.getString(bf));
    }
    if (arguments.size() == 0) {
      return;
    }
    if (arguments.size() % 2 == 0) {
      for (int i = 0; i + 1 < arguments.size(); i += 2) {
        PSStringObject source = arguments.get(i);
        PSStringObject dest = arguments.get(i + 1);
        // IntegerRange rejects bounds of differing length with RANGECHECK; the example above
        // yields 00..80 as a one-byte range and 8140..9ffc as a two-byte range.
        cmap.addCodeRange(new IntegerRange(source.getData(), dest.getData()));
      }
    } else {
      // Odd counts, such as three codes, are rejected only after the operands have already been
      // consumed.
      throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
          "code space definition has not enough entries.");
    }
  }

  /**
   * Handles endcidchar, endcidrange, endnotdefchar and endnotdefrange. Ranges
   * are always defined by triples in the postscript arguments, that is
   * &lt;SOURCELOWCODE&gt; &lt;SOURCEHIGHCODE&gt; DESTINATION; chars are always
   * defined by pairs &lt;SOURCECODE&gt; DESTINATION.
   * 
   * @param postscriptInterpreter
   */
  protected void performEndMappings(IPostscriptInterpreter postscriptInterpreter) {
    ArrayList<PSObject> arguments = new ArrayList<PSObject>();
    PSObject bf = null;
    // gather up all elements
    while (!(bf = postscriptInterpreter.operandStackPop()).equals(PSMark.getInstance())) {
      // Same gathering as for bf mappings: the order is restored and the mark is consumed.
      arguments.add(0, bf);
    }
    if (arguments.size() == 0) {
      return;
    }
    // handle the arguments array
    CMap cmap = (CMap) postscriptInterpreter.dictStackPeek();
    switch (type) {
    case ENDNOTDEFRANGE:
      // Triples of low code, high code and destination integer; a count that is not a multiple of
      // three raises STACKUNDERFLOW.
      if (arguments.size() % 3 == 0) {
        int i = 0;
        while (i + 2 < arguments.size()) {
          byte[] srcCodeLow = PSUtils.getString(arguments.get(i++)).getData();
          byte[] srcCodeHigh = PSUtils.getString(arguments.get(i++)).getData();
          PSObject destCID = arguments.get(i++);
          // The destination must be convertible by getInteger, and its long value is stored as the
          // range's destination.
          cmap.addNotDefRange(srcCodeLow, srcCodeHigh,
              PSUtils.getInteger(destCID).getLong());
        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "not def range definition has not enough entries.");
      }
      break;
    case ENDNOTDEFCHAR:
      if (arguments.size() % 2 == 0) {
        int i = 0;
        while (i + 1 < arguments.size()) {
          byte[] srcCode = PSUtils.getString(arguments.get(i++)).getData();
          PSObject destCID = arguments.get(i++);
          // A single code is stored as a range whose low and high are the same array.
          cmap.addNotDefRange(srcCode, srcCode, PSUtils.getInteger(destCID).getLong());
        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "not def char definition has not enough entries.");
      }
      break;
    case ENDCIDRANGE:
      if (arguments.size() % 3 == 0) {
        int i = 0;
        while (i + 2 < arguments.size()) {
          byte[] srcCodeLow = PSUtils.getString(arguments.get(i++)).getData();
          byte[] srcCodeHigh = PSUtils.getString(arguments.get(i++)).getData();
          PSObject destCID = arguments.get(i++);
          // For example, <8140> <817e> 633 records the range 8140..817e with the destination value
          // 633.
          cmap.addCIDRange(srcCodeLow, srcCodeHigh, PSUtils.getInteger(destCID).getLong());
        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "cid range definition has not enough entries.");
      }
      break;
    case ENDCIDCHAR:
      if (arguments.size() % 2 == 0) {
        int i = 0;
        while (i + 1 < arguments.size()) {
          byte[] srcCode = PSUtils.getString(arguments.get(i++)).getData();
          PSObject destCID = arguments.get(i++);
          // Char entries reuse addCIDRange with identical bounds, so <20> 1 stores the range
          // 20..20 with destination 1.
          cmap.addCIDRange(srcCode, srcCode, PSUtils.getInteger(destCID).getLong());

        }
      } else {
        throw new PostscriptException(PostscriptException.Type.STACKUNDERFLOW,
            "cid char range definition has not enough entries.");
      }
      break;
    }
  }

  /**
   * @param postscriptInterpreter
   */
  protected void performUseCMap(IPostscriptInterpreter postscriptInterpreter) {
    // The operand must be a name, and the CMap is looked up under that name in the CMap resource
    // category.
    PSNameObject cmapName = PSUtils.getNameObject(postscriptInterpreter.operandStackPop());
    PSObject findCMap = postscriptInterpreter.getResourceCategoryRegistry()
        .getCategoryForName(ResourceCategoryRegistry.CATEGORY_CMAP).getNamedResource(cmapName);
    // The found resource is cast to CMap and handed to the CMap on top of the dictionary stack, so
    // a CMap must already be current when usecmap runs.
    CMap currentCMap = (CMap) postscriptInterpreter.dictStackPeek();
    currentCMap.useCmap((CMap) findCMap);
  }
}
