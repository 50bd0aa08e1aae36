package kd.scmc.sctm.mservice.kdtx.fi;

/** The write-back service registered in ServiceFactory as WbApQtyAndAmount4SctmService. */
public class WbApQtyAndAmount4SctmService {
}
