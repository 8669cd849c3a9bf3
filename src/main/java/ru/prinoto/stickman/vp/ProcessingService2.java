package ru.prinoto.stickman.vp;

/**
 * Processing slot in process ":remote3"; STOP_ACTION as in ProcessingService.
 */
public class ProcessingService2 extends ProcessingService {
}
