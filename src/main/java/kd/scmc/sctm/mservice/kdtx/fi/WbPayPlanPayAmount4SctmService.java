package kd.scmc.sctm.mservice.kdtx.fi;

/** The write-back service registered in ServiceFactory as WbPayPlanPayAmount4SctmService. */
public class WbPayPlanPayAmount4SctmService {
}
