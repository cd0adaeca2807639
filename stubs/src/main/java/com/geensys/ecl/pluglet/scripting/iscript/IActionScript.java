/* Stand-in for the host tool's script interface: plain, just enough for the plug-in's scripts to run. */
package com.geensys.ecl.pluglet.scripting.iscript;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;

public interface IActionScript {
    void initialize(ActionScriptContext sc);

    boolean isActivable(ActionScriptContext sc);

    boolean run(ActionScriptContext sc);

    void release(ActionScriptContext sc);
}
