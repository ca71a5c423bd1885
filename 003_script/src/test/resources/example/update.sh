#!/bin/sh
echo "Example update installed"
