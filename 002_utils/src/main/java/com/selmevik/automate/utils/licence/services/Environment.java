/*
 * Names the deployment environment a licence is issued for. Each constant overrides one method to
 * give a fixed display name.
 */
package com.selmevik.automate.utils.licence.services;

public enum Environment
{
    PROD
            {
                @Override
                public String toLocalizedString()
                {
                    return "Prod";
                }
            },
    TEST
            {
                @Override
                public String toLocalizedString()
                {
                    return "Test";
                }
            },
    DEMO
            {
                @Override
                public String toLocalizedString()
                {
                    return "Demo";
                }
            },
    POC
            {
                @Override
                public String toLocalizedString()
                {
                    // This is the only display name that is not just the capitalized constant
                    // name, since it keeps a lower-case inner letter.
                    return "PoC";
                }
            };

    public abstract String toLocalizedString();
}
