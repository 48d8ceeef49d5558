package com.prilalin.wanhelp.rn_packages.appruntime
