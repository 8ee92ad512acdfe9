package com.welnorio.trustsdk;

/**
 * Represents a module in the module list complete with
 * information about the module and it's availability in the current
 * platform
 *
 */
public final class ModuleListEntry {
    /**
     * An immutable description of one module. The three flags are independent. isTrained is not
     * checked against requiresTraining, and being listed does not mean the module is available.
     */
    final String moduleName;
    final String moduleClass;
    final String moduleType;
    final boolean isAvailable;
    final boolean requiresTraining;
    final boolean isTrained;

    /**
     * The strings are stored as given, with no null or empty checks. toString prints any null as
     * null.
     */
    public ModuleListEntry(
            String moduleName,
            String moduleClass,
            String moduleType,
            boolean isAvailable,
            boolean requiresTraining,
            boolean isTrained)
    {
        this.moduleName = moduleName;
        this.moduleClass = moduleClass;
        this.moduleType = moduleType;
        // Listing does not imply the module can run on this platform. isAvailable records that
        // separately.
        this.isAvailable = isAvailable;
        this.requiresTraining = requiresTraining;
        this.isTrained = isTrained;
    }

    /** The name of the module */
    public String getModuleName() {
        return moduleName;
    }

    /** The class of the module */
    public String getModuleClass() {
        return moduleClass;
    }

    /** The type of the module */
    public String getModuleType() {
        return moduleType;
    }

    /** Module is available on the current platform */
    public boolean getIsAvailable() {
        return isAvailable;
    }

    /** Module requires training */
    public boolean getRequiresTraining() {
        return requiresTraining;
    }

    /** Module has been trained */
    public boolean getIsTrained() {
        return isTrained;
    }

    @Override
    public String toString() {
        return "ModuleListEntry{" +
                "moduleName=" + moduleName +
                ",moduleClass=" + moduleClass +
                ",moduleType=" + moduleType +
                ",isAvailable=" + isAvailable +
                ",requiresTraining=" + requiresTraining +
                ",isTrained=" + isTrained +
                "}";
    }
}
