/*
 * Rejects a change-password request unless the old, new and confirmation passwords are all present
 * and the new one equals its confirmation, with the mismatch message reported under _errorMsg.
 */
package com.telnono.tmssso.core.validator;

import com.jfinal.core.Controller;

public class ChangePwdValidator extends JsonValidator {

    @Override
    protected void validate(Controller controller) {
        final String newPassword = controller.getPara("newPassword");
        final String rePassword = controller.getPara("rePassword");
        // All three fields are required; the old password is read from userPassword.
        validateRequiredString("userPassword", "旧密码不能为空");
        validateRequiredString("newPassword", "新密码不能为空");
        validateRequiredString("rePassword", "确认密码不能为空");
        validateEqualField("newPassword", "rePassword", "_errorMsg", "两次输入密码不一致，请重新输入！");
    }

}
