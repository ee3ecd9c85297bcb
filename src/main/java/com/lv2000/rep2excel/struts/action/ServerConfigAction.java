/*
 * Gathers the application settings, their SMTP part and the default charset into request
 * attributes for the admin overview page, and flags the page when no configuration directory is
 * set.
 */
package com.lv2000.rep2excel.struts.action;

import com.lv2000.rep2excel.core.context.AppConfig;
import com.lv2000.rep2excel.core.context.AppContext;
import com.lv2000.rep2excel.core.model.AppSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Opens the admin overview page with the settings it prints.
 */
public class ServerConfigAction extends BaseAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {
        AppSettings settings = AppContext.getInstance().getSettings();
        request.setAttribute("ServerVo", settings);
        request.setAttribute("smtpVo", settings.getSmtp());
        request.setAttribute("defaultCharset", settings.getDefaultCharset());
        if (AppConfig.getInstance().getConfigDir() == null) {
            // The flag is only set when the directory is missing, so the page must treat an absent
            // attribute as false.
            request.setAttribute("configDirToBeSetup", Boolean.TRUE);
        }
        return mapping.findForward("success");
    }
}
