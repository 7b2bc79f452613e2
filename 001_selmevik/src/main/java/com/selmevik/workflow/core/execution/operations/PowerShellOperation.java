/*
 * Settings for running PowerShell either from a script file with arguments or from inline code,
 * chosen by usePowerShellFile. The getDisplay getters split the fields into those two exclusive
 * groups. getPrerequisites rejects file mode with a blank file name. The operation needs no case
 * and declares no required features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PowerShellOperation extends Operation {

    public boolean usePowerShellFile;
    public String powerShellFileName;

    public boolean getDisplayPowerShellFileName() {
        return usePowerShellFile;
    }

    public String powerShellArguments;

    public boolean getDisplayPowerShellArguments() {
        return usePowerShellFile;
    }

    public String powerShellCode;

    public boolean getDisplayPowerShellCode() {
        return !usePowerShellFile;
    }

    public PowerShellOperation() {
        this.requiresCase = false;
        this.usePowerShellFile = false;
        this.powerShellCode = "";
        this.powerShellFileName = "";
        this.powerShellArguments = "";
    }

    @Override
    public String getName() {
        return iu.getString("PowerShellOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Only file mode is checked, and for every activity: a name of spaces such as "   " trims
        // to length 0 and adds the message. Empty inline code is not checked here.
        if (usePowerShellFile && powerShellFileName.trim().length() == 0) {
            prerequisites.add(iu.getString("PowerShellOperation.Prerequisites.ScriptMustBeSpecified"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
