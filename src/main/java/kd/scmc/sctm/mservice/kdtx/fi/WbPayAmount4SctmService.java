package kd.scmc.sctm.mservice.kdtx.fi;

/** The write-back service registered in ServiceFactory as WbPayAmount4SctmService. */
public class WbPayAmount4SctmService {
}
