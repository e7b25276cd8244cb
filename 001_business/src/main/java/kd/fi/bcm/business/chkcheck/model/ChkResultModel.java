/*
 * Holds one check rule's left and right expressions, evaluates each through a CalculateService,
 * and turns the outcome into a pass flag, a balance string and a result level. setLeftresult and
 * setRightresult run first: each stores a number, a text or an error message for its side. A text
 * on either side switches the whole comparison to text mode. isPass then applies forcePass,
 * errors, the text rules or the numeric operator with tolerance. getResult grades that pass flag
 * through the configured effect, and getBalance reports the first error or the left-minus-right
 * difference.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.math.BigDecimal;
import java.util.Locale;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.fel.common.StringUtils;

public class ChkResultModel {

	/**
	 * Expressions handed to CalculateService by setLeftresult and setRightresult; rightstatus
	 * stays null with the left-only constructor.
	 */
	private ExpressStatus leftstatus;
	private ExpressStatus rightstatus;

	/**
	 * Numeric results of each side, null until the matching setter runs; isPass and getBalance
	 * subtract right from left.
	 */
	private BigDecimal leftresult;
	private BigDecimal rightresult;

	private long setid;
	private long tmpid;

	private String leftformla;
	private String rightformula;

	private String leftformlatemp;
	private String rightformulatemp;

	/**
	 * Chooses how a failed check is graded in getResult.
	 */
	private CHKCheckEffectEnum checkEffect;
	private CHKTypeEnum opera;
	/**
	 * Tolerance for EQUAL, LARGE_EQUALS and LESS_EQUALS only; its absolute value is used, so a
	 * negative setting behaves like a positive one.
	 */
	private double allowamount;

	private ChkFormulaModel ckm;

    /**
     * Text results, set only when evaluation yields a String or a value that can't be parsed as a
     * number.
     */
    private String lefttext;

    private String righttext;

    /**
     * 数据验证 结果是否为文本
     */
    private  boolean isText;
    
    /**
     * When true, isPass returns true before any error or value is looked at.
     */
    private boolean forcePass;

    /**
     * 报错 信息
     */
    private String leftFormulaErr;

	/**
	 * 报错 信息
	 */
    private String rightFormulaErr;

    /**
     * Process and currency are only carried through getters and setters; nothing in this class
     * reads them.
     */
    private String process;
    
    private String currency;

	private String fulllformula;
	private String fullrformula;

	/**
	 * In text mode, the left text alone decides the result: it passes only when it reads "true",
	 * ignoring case.
	 */
	private boolean judge;

    /**
     * Left-only form: the right side and opera stay unset.
     */
    public ChkResultModel(ExpressStatus leftstatus, String leftformlatemp, String leftformla, long setid) {
		super();
		this.leftstatus = leftstatus;
		this.leftformlatemp = leftformlatemp;
		this.leftformla = leftformla;
		this.setid = setid;
	}

	/**
	 * opera arrives as an index and is resolved with CHKTypeEnum.getCHKTypeEnumByIndex.
	 */
	public ChkResultModel(ExpressStatus leftstatus, ExpressStatus rightstatus, String leftformlatemp, String rightformulatemp,
			String leftformla, String rightformula, int opera, long setid) {
		this(leftstatus, leftformlatemp, leftformla, setid);
		this.rightstatus = rightstatus;
		this.rightformulatemp = rightformulatemp;
		this.rightformula = rightformula;
		this.opera = CHKTypeEnum.getCHKTypeEnumByIndex(opera);
	}

	public CHKCheckEffectEnum getCheckEffect() {
		return checkEffect;
	}

	public void setCheckEffect(CHKCheckEffectEnum checkEffect) {
		this.checkEffect = checkEffect;
	}

	public String getLeftformlatemp() {
		return leftformlatemp;
	}

	public String getRightformulatemp() {
		return rightformulatemp;
	}

    /**
     * Error messages come first, left before right, cut to 200 characters; text results give null.
     * Otherwise the result is the plain difference, e.g. left 120.50 and right 100 give "20.50".
     */
    public String getBalance() {
        if (StringUtils.isNotEmpty(leftFormulaErr)) {
			return leftFormulaErr.length() > 200 ? leftFormulaErr.substring(0, 200) : leftFormulaErr;
		}
		if (StringUtils.isNotEmpty(rightFormulaErr)) {
			return rightFormulaErr.length() > 200 ? rightFormulaErr.substring(0, 200) : rightFormulaErr;
		}
		if (isText) {
            return null;
        }
        BigDecimal re = leftresult.subtract(rightresult);
        return re.toPlainString();
    }

    /**
     * Under the three known effects, passing gives SUCCESS, and a failure gives FAIL or REMIND
     * depending on the effect. Any other effect, including none set, gives null even when the
     * check passes.
     */
    public CheckResultenum getResult() {
        if (CHKCheckEffectEnum.TipAndNotReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            }
            return CheckResultenum.FAIL;
        } else if (CHKCheckEffectEnum.TipAndReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            } else {
                return CheckResultenum.REMIND;
            }
        } else if (CHKCheckEffectEnum.NoteAndReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            } else {
                return CheckResultenum.FAIL;
            }
        }
        return null;
    }

    public void setForcePass(boolean forcePass) {
        this.forcePass = forcePass;
    }

    public boolean isForcePass() {
        return forcePass;
    }

	/**
	 * 校验公式
	 * @return
	 */
	public boolean isPass() {
        // Order matters: forcePass outranks everything, then any recorded formula error fails,
        // then text mode, then the numeric comparison.
        if (forcePass) {
            return true;
        }
        if (StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)) {
            return false;
        }

        // text判断
		if (isText) {
		    if (judge) {
		        // Locale.ENGLISH keeps the "true" match independent of the default locale.
		        return lefttext != null && StringUtils.equals(Boolean.TRUE.toString(), lefttext.toLowerCase(Locale.ENGLISH));
            }
            return isTextPass();
        }
		// Precondition: both leftresult and rightresult are set.
		BigDecimal re = leftresult.subtract(rightresult);
		switch (opera) {
		case EQUAL:
            // Example: left 100.3, right 100 and allowamount 0.5 give re 0.3; since 0.5 >= 0.3 the
            // check passes. With allowamount 0.2 it fails.
            return re.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
		case LARGE_THAN:
            return re.compareTo(BigDecimal.ZERO) > 0;
		case LARGE_EQUALS:
            // Tolerance also lets a small shortfall pass: left 99.8, right 100 and allowamount 0.5
            // give re -0.2, which is within 0.5.
            return re.compareTo(BigDecimal.ZERO) >= 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
		case LESS_THAN:
            // The strict operators and NOT_EQUALS ignore allowamount.
            return re.compareTo(BigDecimal.ZERO) < 0;
		case LESS_EQUALS:
            return re.compareTo(BigDecimal.ZERO) <= 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
		case NOT_EQUALS:
			return re.compareTo(BigDecimal.ZERO) != 0;
		default:
			return false;
		}
	}

    /*
     * 属性都准备好，text判断
     */
    private boolean isTextPass() {
        // Two different texts pass only under NOT_EQUALS. Two equal texts count as a zero
        // difference, unless the text carries the InvalidParamException prefix, in which case the
        // check fails.
        if (lefttext != null && righttext != null) {
            if (!lefttext.equals(righttext)) {
                return opera == CHKTypeEnum.NOT_EQUALS ? true : false;
            } else {
                return !lefttext.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")
                        && getResultByOpera();
            }
        } else if (isEmptyStringAndZero(lefttext, rightresult) || isEmptyStringAndZero(righttext, leftresult)) {
            // One side empty text with the other side's number null or BCMConstant.Zero is treated
            // as equal values.
            return getResultByOpera();
        } else {
            // Any other mix of text and number counts as unequal, passing only under NOT_EQUALS.
            return opera == CHKTypeEnum.NOT_EQUALS ? true : false;
        }
    }

    /*
     * 操作符，判断结果 ，比较结果为0
     */
    private boolean getResultByOpera() {
        // Outcome for a zero difference: only operators that include equality pass.
        switch (opera) {
        case EQUAL:
        case LARGE_EQUALS:
        case LESS_EQUALS:
            return true;
        default: 
            return false;
        }
    }

    /*
     * 两边一个是数字一个是文本判断
     */
    private boolean isEmptyStringAndZero(String text, BigDecimal number) {
        // number is compared by reference, so only null or the BCMConstant.Zero instance itself
        // matches.
        return "".equals(text) && (number == null || number == BCMConstant.Zero) ? true : false;
    }

    public long getSetid() {
		return setid;
	}

	public CHKTypeEnum getOpera() {
		return opera;
	}

	/**
	 * Returns false when the right side couldn't be evaluated. rightFormulaErr is set in each such
	 * case except a division failure, which leaves rightresult unset.
	 */
	public boolean setRightresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            // evalExpress may return an Exception instead of throwing it; that is recorded as the
            // error message.
            express = service.evalExpress(rightstatus);
            if (express instanceof Exception) {
                this.rightFormulaErr = ((Exception) express).getMessage();
                return false;
            }
            if (express instanceof String) {
                isText = true;
                righttext = String.valueOf(express);
            } else if (express instanceof BigDecimal) { // 数字
                rightresult = (BigDecimal) express;
            } else {// 科学计数法转BigDecimal
                // Other types are parsed from toString, e.g. a Double printed as 1.0E-5 becomes
                // 0.000010.
                rightresult =  new BigDecimal(express.toString());
            }
        } catch (NumberFormatException e) {
            // A result that isn't a parsable number is kept as text, switching the model to text
            // mode.
            isText = true;
            righttext = String.valueOf(express);
        } catch (ArithmeticException e) {
            // Division errors return false, so the caller can skip the rule; other arithmetic
            // errors are kept as the error message and also return false.
            if (e.getMessage().contains("Division")) {// 分母为0 忽略跳过
                is = false;
            } else {
                this.rightFormulaErr = e.getMessage();
                is = false;
            }
        } catch (NullPointerException e) { // null的时候返回ZERO
            // A null result fails at express.toString() and lands here, so a missing value counts
            // as zero.
            rightresult = BigDecimal.ZERO;
        }
        return is;
	}
	
	public void setRightresult(BigDecimal rightresult) {
		this.rightresult = rightresult;
	}

	/**
	 * Mirror of setRightresult for the left side. Both write the shared isText flag, so text on
	 * either side changes how isPass judges both sides.
	 */
	public boolean setLeftresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            express = service.evalExpress(leftstatus);
            if (express instanceof Exception) {
                this.leftFormulaErr = ((Exception) express).getMessage();
                return false;
            }
            if (express instanceof String) {
                isText = true;
                lefttext = String.valueOf(express);
            } else if (express instanceof BigDecimal) {
                leftresult = (BigDecimal) express;
            } else {
                leftresult = new BigDecimal(express.toString());
            }
        } catch (NumberFormatException e) {
            isText = true;
            lefttext = String.valueOf(express);
        } catch (ArithmeticException e) {
            if (e.getMessage().contains("Division")) {// 分母为0 忽略跳过
                is = false;
            } else {
                this.leftFormulaErr = e.getMessage();
                is = false;
            }
        } catch (NullPointerException e) { // null的时候返回ZERO
            leftresult = BigDecimal.ZERO;
        }
        return is;
        
    }

	public void setLeftresult(BigDecimal leftresult) {
		this.leftresult = leftresult;
	}

	public BigDecimal getLeftresult() {
		return leftresult;
	}

	public BigDecimal getRightresult() {
		return rightresult;
	}

	public ExpressStatus getLeftstatus() {
		return leftstatus;
	}

	public ExpressStatus getRightstatus() {
		return rightstatus;
	}

	public String getLeftformla() {
		return leftformla;
	}

	public String getRightformula() {
		return rightformula;
	}

	public void setAllowamount(double allowamount) {
		this.allowamount = allowamount;
	}

	public double getAllowamount() {
		return allowamount;
	}

	public long getTmpid() {
		return tmpid;
	}

	public void setTmpid(long tmpid) {
		this.tmpid = tmpid;
	}

	public ChkFormulaModel getCkm() {
		return ckm;
	}

	public void setCkm(ChkFormulaModel ckm) {
		this.ckm = ckm;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getProcess() {
		return this.process;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return this.currency;
	}

	public String getFulllformula() {
		return fulllformula;
	}

	public void setFulllformula(String fulllformula) {
		this.fulllformula = fulllformula;
	}

	public String getFullrformula() {
		return fullrformula;
	}

	public void setFullrformula(String fullrformula) {
		this.fullrformula = fullrformula;
	}

	public boolean getJudge() {return judge;}

	public void setJudge(boolean judge) {this.judge = judge;}

	/**
	 * True once either side evaluated to text; nothing in this class resets it to false.
	 */
	public boolean isText() {
		return isText;
	}
}
