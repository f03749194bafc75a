/*
 * JFinal validator base that reports only the first failure, as JSON with code 1. The short
 * helpers let subclasses omit the error key, and they file every error under the one key
 * _errorMsg.
 */
package com.telnono.tmssso.core.validator;

import com.jfinal.core.Controller;
import com.jfinal.validate.Validator;
import com.telnono.tmssso.core.pojo.RespJsonData;

/**
 * 校验失败时以 JSON 返回第一条错误：{"code":"1","message":...}
 */
public abstract class JsonValidator extends Validator {

    private static final String ERROR_KEY = "_errorMsg";

    private String errorMsg;

    public JsonValidator() {
        // Short-circuit mode stops validating after the first error.
        setShortCircuit(true);
    }

    @Override
    protected void addError(String errorKey, String errorMessage) {
        // Keeps the first message only; later errors still reach the base class but not the
        // response.
        if (errorMsg == null) {
            errorMsg = errorMessage;
        }
        super.addError(errorKey, errorMessage);
    }

    @Override
    protected void handleError(Controller c) {
        c.renderJson(new RespJsonData("1", errorMsg));
    }

    protected void validateRequiredString(String field, String errorMessage) {
        validateRequiredString(field, ERROR_KEY, errorMessage);
    }

    protected void validateString(String field, int minLen, int maxLen, String errorMessage) {
        validateString(field, minLen, maxLen, ERROR_KEY, errorMessage);
    }

    protected void validateCaptcha(String field, String errorMessage) {
        validateCaptcha(field, ERROR_KEY, errorMessage);
    }

    protected void validateRegex(String field, String regExpression, String errorMessage) {
        validateRegex(field, regExpression, ERROR_KEY, errorMessage);
    }

    protected void validateMobile(String field, String errorMessage) {
        // Requires eleven digits, a 1 followed by 3 to 9: 13800000001 passes and 12800000001
        // fails.
        validateRegex(field, "^1[3-9]\\d{9}$", ERROR_KEY, errorMessage);
    }
}
