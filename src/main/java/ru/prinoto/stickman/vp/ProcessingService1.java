package ru.prinoto.stickman.vp;

/**
 * Processing slot in process ":remote2"; STOP_ACTION as in ProcessingService.
 */
public class ProcessingService1 extends ProcessingService {
}
