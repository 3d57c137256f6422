package com.apptimize;

/*package*/
class Sentinel {
}
